package org.soyatec.windowsazure.blob.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobConstraints;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.internal.util.NameValueCollection;

/**
 * Small replacement of the Azure SDK class, written for this project: a blob of a container, with
 * the operations common to block and page blobs.
 */
public abstract class Blob implements IBlob {

    private final BlobContainerRest mContainer;
    private final String mName;
    private IBlobProperties mProperties;

    protected Blob(BlobContainerRest pContainer, String pBlobName) {
        this(pContainer, pBlobName, null);
    }

    Blob(BlobContainerRest pContainer, String pBlobName, IBlobProperties pProperties) {
        mContainer = pContainer;
        mName = pBlobName;
        mProperties = pProperties;
    }

    public String getName() {
        return mName;
    }

    public String getContainerName() {
        return mContainer.getName();
    }

    public BlobContainerRest getContainer() {
        return mContainer;
    }

    public IBlobProperties getProperties() {
        return mProperties;
    }

    void setPropertiesSent(IBlobProperties pProperties) {
        mProperties = pProperties;
    }

    /**
     * Set Blob Metadata with the metadata (and lease) of the properties. The content type is the
     * one given when the blob was written.
     */
    public void setProperties(IBlobProperties pProperties) throws StorageException {
        putMetadata(pProperties.getMetadata(), pProperties);
        mProperties = pProperties;
    }

    /** Set Blob Metadata, under the lease of pLeaseFrom if it has one. */
    void putMetadata(NameValueCollection pMetadata, IBlobProperties pLeaseFrom) throws StorageException {
        HttpPut put = new HttpPut(getUri("comp=metadata"));
        BlobStorageRest.addMetadata(put, pMetadata);
        addLease(put, pLeaseFrom);
        getStorage().execute(put, false);
    }

    /**
     * Get Blob of pLength bytes from pOffset (to the end when pLength is 0). The result holds the
     * response headers and the data stream, which the caller must close. pSnapshot and
     * pConstraints are not used (always null).
     */
    public BlobProperties downloadData(String pSnapshot, IBlobConstraints pConstraints, long pOffset, long pLength,
            String pLeaseId) throws StorageException {
        HttpGet get = new HttpGet(getUri(null));
        if (pOffset > 0 || pLength > 0) {
            String end = (pLength > 0) ? String.valueOf(pOffset + pLength - 1) : "";
            get.setHeader("x-ms-range", "bytes=" + pOffset + "-" + end);
        }
        if (pLeaseId != null) {
            get.setHeader("x-ms-lease-id", pLeaseId);
        }
        HttpResponse response = getStorage().execute(get, true);
        BlobProperties result = BlobProperties.fromResponse(mName, getStorage().getBlobAddress(mContainer.getName(), mName), response);
        try {
            result.setDataInputStream(response.getEntity() == null ? new ByteArrayInputStream(new byte[0])
                    : response.getEntity().getContent());
        } catch (IOException e) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new StorageException(e);
        }
        return result;
    }

    BlobStorageRest getStorage() {
        return mContainer.getStorage();
    }

    URI getUri(String pQuery) {
        return getStorage().getUri(mContainer.getName(), mName, pQuery);
    }

    /** Adds the content type, metadata and lease id of the properties, those that are set. */
    static void addBlobHeaders(HttpRequestBase pRequest, IBlobProperties pProperties) {
        if (pProperties == null) {
            return;
        }
        BlobStorageRest.addMetadata(pRequest, pProperties.getMetadata());
        if (pProperties instanceof BlobProperties && ((BlobProperties) pProperties).getContentType() != null) {
            pRequest.setHeader("x-ms-blob-content-type", ((BlobProperties) pProperties).getContentType());
        }
        addLease(pRequest, pProperties);
    }

    /** Adds x-ms-lease-id when the properties are BlobProperties with a lease id. */
    static void addLease(HttpRequestBase pRequest, IBlobProperties pProperties) {
        if (pProperties instanceof BlobProperties && ((BlobProperties) pProperties).getLeaseId() != null) {
            pRequest.setHeader("x-ms-lease-id", ((BlobProperties) pProperties).getLeaseId());
        }
    }
}
