package org.soyatec.windowsazure.blob.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentials;
import org.soyatec.windowsazure.blob.IBlobContainer;
import org.soyatec.windowsazure.blob.IPageRange;
import org.soyatec.windowsazure.blob.io.BlobStream;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;
import org.soyatec.windowsazure.internal.constants.HttpWebResponse;
import org.soyatec.windowsazure.internal.util.NameValueCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small replacement of the Azure SDK class, written for this project: the account of a Blob
 * service, reached through its REST API. Every request of this replacement is signed here and sent
 * through getHttpResponse, which the subclass implements with its own HTTP client.
 */
public abstract class BlobStorageRest {

    static final String API_VERSION = "2021-08-06";

    private final URI mBaseUri;
    private final boolean mUsePathStyleUris;
    private final String mAccountName;
    private final SharedKeyCredentials mCredentials;

    /**
     * pBaseUri is the service end point, e.g. "http://127.0.0.1:10000/". With path-style URIs the
     * account is the first path segment, otherwise it prefixes the host.
     */
    protected BlobStorageRest(URI pBaseUri, boolean pUsePathStyleUris, String pAccountName,
            SharedKeyCredentials pCredentials) {
        mBaseUri = pBaseUri;
        mUsePathStyleUris = pUsePathStyleUris;
        mAccountName = pAccountName;
        mCredentials = pCredentials;
    }

    public SharedKeyCredentials getCredentials() {
        return mCredentials;
    }

    /** Nothing to set: this replacement never retries. */
    protected void setRetryPolicy(RetryPolicies pPolicy) {
    }

    /** A reference only; no request is made. */
    public BlobContainerRest getBlobContainer(String pContainerName) {
        return new BlobContainerRest(this, pContainerName, null);
    }

    public void deleteContainer(String pContainerName) throws StorageException {
        execute(new HttpDelete(getUri(pContainerName, null, "restype=container")), false);
    }

    /** All containers of the account, every page of the listing. */
    public List<IBlobContainer> listBlobContainers() throws StorageException {
        List<IBlobContainer> result = new ArrayList<>();
        String marker = null;
        do {
            String query = "comp=list" + (marker == null ? "" : "&marker=" + encode(marker, false));
            Element root = executeXml(new HttpGet(getUri(null, null, query)));
            for (Element c : children(child(root, "Containers"), "Container")) {
                Date lastModified = BlobProperties.toDate(childText(child(c, "Properties"), "Last-Modified"));
                result.add(new BlobContainerRest(this, childText(c, "Name"), lastModified));
            }
            marker = childText(root, "NextMarker");
        } while (marker != null);
        return result;
    }

    /** The body of a Put Page request: here, all the stream's bytes. */
    protected HttpEntity createPageBlobEntity(BlobStream pPageData, IPageRange pRange) {
        return bytesOf(pPageData);
    }

    /** The body of a Put Blob or Put Block request: here, all the stream's bytes. */
    protected HttpEntity createBlockBlobEntity(BlobStream pBlockStream, long pLength) {
        return bytesOf(pBlockStream);
    }

    private static HttpEntity bytesOf(BlobStream pStream) {
        try {
            return new ByteArrayEntity(pStream.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends one request; the result or its response is null when the request was not sent. */
    protected abstract HttpWebResponse getHttpResponse(HttpUriRequest pRequest) throws Exception;

    /**
     * The URI of the account (pContainer null), a container (pBlob null) or a blob, with the raw
     * query (may be null). The base URI's path is replaced.
     */
    URI getUri(String pContainer, String pBlob, String pQuery) {
        StringBuilder sb = new StringBuilder(mUsePathStyleUris
                ? mBaseUri.resolve("/" + mAccountName + "/").toString()
                : mBaseUri.getScheme() + "://" + mAccountName + "." + mBaseUri.getRawAuthority() + "/");
        if (pContainer != null) {
            sb.append(encode(pContainer, false));
            if (pBlob != null) {
                sb.append('/').append(encode(pBlob, true));
            }
        }
        if (pQuery != null) {
            sb.append('?').append(pQuery);
        }
        return URI.create(sb.toString());
    }

    /**
     * The address of a blob as its properties give it (IBlobProperties.getUri()): its path is always
     * /container/blob, so with path-style URIs the account is left out of it.
     */
    URI getBlobAddress(String pContainer, String pBlob) {
        URI uri = getUri(pContainer, pBlob, null);
        return mUsePathStyleUris ? uri.resolve(uri.getRawPath().substring(mAccountName.length() + 1)) : uri;
    }

    /** Percent-encodes all but the unreserved characters (and '/' when pKeepSlash), as UTF-8. */
    static String encode(String pText, boolean pKeepSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : pText.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0 || (pKeepSlash && c == '/');
            sb.append(keep ? String.valueOf(c) : String.format("%%%02X", (int) c));
        }
        return sb.toString();
    }

    /**
     * Dates, versions and signs the request, then sends it through getHttpResponse. A failed status
     * becomes a StorageServerException, a transport failure a StorageException with that cause.
     * Unless pKeepBody, the response entity is consumed.
     */
    HttpResponse execute(HttpRequestBase pRequest, boolean pKeepBody) throws StorageException {
        pRequest.setHeader("x-ms-version", API_VERSION);
        pRequest.setHeader("x-ms-date", DateUtils.formatDate(new Date()));
        mCredentials.signRequest(pRequest);
        HttpWebResponse web;
        try {
            web = getHttpResponse(pRequest);
        } catch (Exception e) {
            throw new StorageException(e);
        }
        HttpResponse response = (web == null) ? null : web.getResponse();
        if (response == null) {
            throw new StorageException("Request not sent: " + pRequest.getMethod() + " "
                    + pRequest.getURI().getRawPath());
        }
        int status = response.getStatusLine().getStatusCode();
        if (status >= 300) {
            Header code = response.getFirstHeader("x-ms-error-code");
            web.getErrorBody(); // reads the body now, which frees the connection
            throw new StorageServerException(toErrorCode(code == null ? null : code.getValue()),
                    (code == null ? "" : code.getValue() + ": ") + response.getStatusLine() + " for "
                            + pRequest.getMethod() + " " + pRequest.getURI().getRawPath(),
                    status, web);
        }
        if (!pKeepBody) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
        return response;
    }

    /** Executes the request; returns the root element of its XML body. */
    Element executeXml(HttpRequestBase pRequest) throws StorageException {
        HttpResponse response = execute(pRequest, true);
        try (InputStream in = response.getEntity().getContent()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    private static StorageErrorCode toErrorCode(String pCode) {
        return switch (pCode == null ? "" : pCode) {
        case "BlobNotFound" -> StorageErrorCode.BlobNotFound;
        case "ContainerNotFound" -> StorageErrorCode.ContainerNotFound;
        case "ResourceNotFound" -> StorageErrorCode.ResourceNotFound;
        case "BlobAlreadyExists", "ContainerAlreadyExists", "ResourceAlreadyExists" ->
            StorageErrorCode.ResourceAlreadyExists;
        case "AuthenticationFailed" -> StorageErrorCode.AuthenticationFailure;
        case "AuthorizationFailure", "AuthorizationPermissionMismatch" -> StorageErrorCode.AccessDenied;
        case "InternalError" -> StorageErrorCode.ServiceInternalError;
        case "OperationTimedOut" -> StorageErrorCode.ServiceTimeout;
        default -> StorageErrorCode.ServiceBadResponse;
        };
    }

    /** Adds one x-ms-meta-NAME header per name (several values joined with ','); none for null. */
    static void addMetadata(HttpRequestBase pRequest, NameValueCollection pMetadata) {
        if (pMetadata != null) {
            for (String name : pMetadata.keySet()) {
                pRequest.setHeader("x-ms-meta-" + name, String.join(",", pMetadata.getValues(name)));
            }
        }
    }

    /** The first child element with the tag, or null. */
    static Element child(Element pParent, String pTag) {
        List<Element> all = children(pParent, pTag);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The child elements with the tag; none for a null parent. */
    static List<Element> children(Element pParent, String pTag) {
        List<Element> result = new ArrayList<>();
        for (Node n = (pParent == null) ? null : pParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(pTag)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The text of the first child with the tag; null when it is absent or empty. */
    static String childText(Element pParent, String pTag) {
        Element e = child(pParent, pTag);
        String text = (e == null) ? null : e.getTextContent();
        return (text == null || text.isEmpty()) ? null : text;
    }
}
