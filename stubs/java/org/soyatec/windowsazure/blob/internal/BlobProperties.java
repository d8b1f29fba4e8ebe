package org.soyatec.windowsazure.blob.internal;

import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.DateUtils;
import org.soyatec.windowsazure.blob.BlobType;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.internal.util.NameValueCollection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small replacement of the Azure SDK class, written for this project: the properties of a blob,
 * either given by the caller for a write (name, content type, metadata, lease id) or read from the
 * service (Get Blob Properties, Get Blob, List Blobs).
 */
public class BlobProperties implements IBlobProperties {

    private String mName;
    private BlobType mBlobType;
    private long mContentLength;
    private String mETag;
    private String mContentMD5;
    private String mContentType;
    private Date mLastModifiedTime;
    private URI mUri;
    private NameValueCollection mMetadata;
    private String mLeaseId;
    private InputStream mDataInputStream;
    private NameValueCollection mHttpHeaders;

    public BlobProperties(String pName) {
        mName = pName;
    }

    /**
     * From the headers of a Get Blob Properties or Get Blob response. The metadata comes from the
     * x-ms-meta-* headers and is null when there are none.
     */
    static BlobProperties fromResponse(String pName, URI pUri, HttpResponse pResponse) {
        BlobProperties p = new BlobProperties(pName);
        p.mUri = pUri;
        p.mHttpHeaders = new NameValueCollection();
        for (Header h : pResponse.getAllHeaders()) {
            p.mHttpHeaders.put(h.getName(), h.getValue());
            if (h.getName().toLowerCase().startsWith("x-ms-meta-")) {
                if (p.mMetadata == null) {
                    p.mMetadata = new NameValueCollection();
                }
                p.mMetadata.put(h.getName().substring("x-ms-meta-".length()), h.getValue());
            }
        }
        p.mBlobType = toBlobType(p.mHttpHeaders.getSingleValue("x-ms-blob-type"));
        p.mContentLength = toLong(p.mHttpHeaders.getSingleValue("Content-Length"));
        p.mETag = p.mHttpHeaders.getSingleValue("ETag");
        p.mContentMD5 = p.mHttpHeaders.getSingleValue("Content-MD5");
        p.mContentType = p.mHttpHeaders.getSingleValue("Content-Type");
        p.mLastModifiedTime = toDate(p.mHttpHeaders.getSingleValue("Last-Modified"));
        return p;
    }

    /**
     * From a Blob element of a List Blobs result. The metadata is null when the element has no
     * Metadata (not asked for), else holds its children.
     */
    static BlobProperties fromListing(Element pBlob, BlobContainerRest pContainer) {
        BlobProperties p = new BlobProperties(BlobStorageRest.childText(pBlob, "Name"));
        p.mUri = pContainer.getStorage().getBlobAddress(pContainer.getName(), p.mName);
        Element props = BlobStorageRest.child(pBlob, "Properties");
        p.mBlobType = toBlobType(BlobStorageRest.childText(props, "BlobType"));
        p.mContentLength = toLong(BlobStorageRest.childText(props, "Content-Length"));
        p.mETag = BlobStorageRest.childText(props, "Etag");
        p.mContentMD5 = BlobStorageRest.childText(props, "Content-MD5");
        p.mContentType = BlobStorageRest.childText(props, "Content-Type");
        p.mLastModifiedTime = toDate(BlobStorageRest.childText(props, "Last-Modified"));
        // An uncommitted block blob (listed with include=uncommittedblobs) has no Content-Type, as no
        // Put Blob or Put Block List gave it one; it gets no ETag either, the sign of an upload in
        // progress that AzureSession.checkSpecialFiles reads.
        if (p.mBlobType == BlobType.BlockBlob && p.mContentType == null) {
            p.mETag = null;
        }
        Element meta = BlobStorageRest.child(pBlob, "Metadata");
        if (meta != null) {
            p.mMetadata = new NameValueCollection();
            for (Node n = meta.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    p.mMetadata.put(n.getNodeName(), n.getTextContent());
                }
            }
        }
        return p;
    }

    private static BlobType toBlobType(String pType) {
        return "BlockBlob".equals(pType) ? BlobType.BlockBlob : "PageBlob".equals(pType) ? BlobType.PageBlob : null;
    }

    private static long toLong(String pValue) {
        return pValue == null ? 0 : Long.parseLong(pValue);
    }

    static Date toDate(String pValue) {
        return pValue == null ? null : DateUtils.parseDate(pValue);
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public BlobType getBlobType() {
        return mBlobType;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public void setContentLength(long pContentLength) {
        mContentLength = pContentLength;
    }

    public String getETag() {
        return mETag;
    }

    public String getContentMD5() {
        return mContentMD5;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String pContentType) {
        mContentType = pContentType;
    }

    public Date getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public URI getUri() {
        return mUri;
    }

    public NameValueCollection getMetadata() {
        return mMetadata;
    }

    public void setMetadata(NameValueCollection pMetadata) {
        mMetadata = pMetadata;
    }

    /**
     * The lease under which writes with these properties are made (x-ms-lease-id); null for none.
     */
    public String getLeaseId() {
        return mLeaseId;
    }

    public void setLeaseId(String pLeaseId) {
        mLeaseId = pLeaseId;
    }

    /** The data of a Get Blob response; the reader must close it. */
    public InputStream getDataInputStream() {
        return mDataInputStream;
    }

    public void setDataInputStream(InputStream pDataInputStream) {
        mDataInputStream = pDataInputStream;
    }

    /** All headers of the response these properties were read from; null for other properties. */
    public NameValueCollection getHttpHeaders() {
        return mHttpHeaders;
    }
}
