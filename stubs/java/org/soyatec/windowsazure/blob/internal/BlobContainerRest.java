package org.soyatec.windowsazure.blob.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentialsWrapper;
import org.soyatec.windowsazure.blob.IBlobConstraints;
import org.soyatec.windowsazure.blob.IBlobContainer;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IContainerAccessControl;
import org.soyatec.windowsazure.blob.IListBlobsResult;
import org.soyatec.windowsazure.blob.LeaseMode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;
import org.soyatec.windowsazure.internal.util.NameValueCollection;
import org.w3c.dom.Element;

/**
 * Small replacement of the Azure SDK class, written for this project: one container of the
 * account, and the blob operations that name their blob.
 */
public class BlobContainerRest implements IBlobContainer {

    private final BlobStorageRest mStorage;
    private final String mName;
    private final Date mLastModifiedTime;
    private String mLastStatus;

    BlobContainerRest(BlobStorageRest pStorage, String pName, Date pLastModifiedTime) {
        mStorage = pStorage;
        mName = pName;
        mLastModifiedTime = pLastModifiedTime;
    }

    BlobStorageRest getStorage() {
        return mStorage;
    }

    URI getBlobUri(String pBlobName) {
        return mStorage.getUri(mName, pBlobName, null);
    }

    public String getName() {
        return mName;
    }

    public Date getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public URI getBaseUri() {
        return mStorage.getUri(mName, null, null);
    }

    /** Get Container Properties; false on 404. */
    public boolean isContainerExist() throws StorageException {
        try {
            mStorage.execute(new HttpHead(mStorage.getUri(mName, null, "restype=container")), false);
            return true;
        } catch (StorageServerException e) {
            if (e.getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Creates the container with the metadata and private access (no public-access header).
     * False when it already exists (409), with that status in getLastStatus().
     */
    public boolean create(NameValueCollection pMetadata, IContainerAccessControl pAccessControl)
            throws StorageException {
        HttpPut put = new HttpPut(mStorage.getUri(mName, null, "restype=container"));
        BlobStorageRest.addMetadata(put, pMetadata);
        try {
            mStorage.execute(put, false);
            mLastStatus = "201 Created";
            return true;
        } catch (StorageServerException e) {
            if (e.getStatusCode() == 409) {
                mLastStatus = e.getMessage();
                return false;
            }
            throw e;
        }
    }

    /** The outcome of the last create(); null before. */
    public String getLastStatus() {
        return mLastStatus;
    }

    /** Get Blob Properties (with metadata); null when the blob (or container) is missing (404). */
    public IBlobProperties getBlobProperties(String pBlobName) throws StorageException {
        try {
            HttpResponse response = mStorage.execute(new HttpHead(getBlobUri(pBlobName)), false);
            return BlobProperties.fromResponse(pBlobName, mStorage.getBlobAddress(mName, pBlobName), response);
        } catch (StorageServerException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Lease Blob with the action of pMode and the given headers (x-ms-lease-duration or
     * x-ms-lease-id). Returns the lease id of the response (the new lease on acquire), or null.
     */
    public String leaseBlob(IBlobProperties pBlob, LeaseMode pMode, NameValueCollection pHeaders)
            throws StorageException {
        HttpPut put = new HttpPut(mStorage.getUri(mName, pBlob.getName(), "comp=lease"));
        put.setHeader("x-ms-lease-action", pMode.name().toLowerCase());
        for (String name : pHeaders.keySet()) {
            put.setHeader(name, pHeaders.getSingleValue(name));
        }
        Header lease = mStorage.execute(put, false).getFirstHeader("x-ms-lease-id");
        return lease == null ? null : lease.getValue();
    }

    public void deleteBlob(String pBlobName) throws StorageException {
        mStorage.execute(new HttpDelete(getBlobUri(pBlobName)), false);
    }

    /**
     * List Blobs. pRollUp gives the names up to the next "/" as common prefixes; pMaxResults limits
     * each page (when above 0); pMetadata and pUncommitted include metadata / uncommitted blobs;
     * pCompleteListing returns all pages in one result. pSnapshots is not used (always false).
     */
    public IListBlobsResult listBlobs(String pPrefix, boolean pRollUp, int pMaxResults, boolean pSnapshots,
            boolean pMetadata, boolean pUncommitted, String pMarker, boolean pCompleteListing)
            throws StorageException {
        List<IBlobProperties> blobs = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        String marker = (pMarker == null || pMarker.isEmpty()) ? null : pMarker;
        String include = (pMetadata ? ",metadata" : "") + (pUncommitted ? ",uncommittedblobs" : "");
        do {
            StringBuilder query = new StringBuilder("restype=container&comp=list");
            if (pPrefix != null && !pPrefix.isEmpty()) {
                query.append("&prefix=").append(BlobStorageRest.encode(pPrefix, false));
            }
            if (pRollUp) {
                query.append("&delimiter=%2F");
            }
            if (pMaxResults > 0) {
                query.append("&maxresults=").append(pMaxResults);
            }
            if (!include.isEmpty()) {
                query.append("&include=").append(BlobStorageRest.encode(include.substring(1), false));
            }
            if (marker != null) {
                query.append("&marker=").append(BlobStorageRest.encode(marker, false));
            }
            Element root = mStorage.executeXml(new HttpGet(mStorage.getUri(mName, null, query.toString())));
            Element list = BlobStorageRest.child(root, "Blobs");
            for (Element b : BlobStorageRest.children(list, "Blob")) {
                blobs.add(BlobProperties.fromListing(b, this));
            }
            for (Element p : BlobStorageRest.children(list, "BlobPrefix")) {
                prefixes.add(BlobStorageRest.childText(p, "Name"));
            }
            marker = BlobStorageRest.childText(root, "NextMarker");
        } while (pCompleteListing && marker != null);
        return new ListBlobsResult(blobs, prefixes, marker);
    }

    /** A reference only; no request is made. */
    public BlockBlob getBlockBlobReference(String pBlobName) {
        return new BlockBlob(this, pBlobName, null);
    }

    /** A reference only; no request is made. */
    public PageBlob getPageBlobReference(String pBlobName) {
        return new PageBlob(this, pBlobName, null);
    }

    /**
     * Put Blob of an empty page blob of pSize bytes (a multiple of 512), with the content type,
     * metadata and lease of the properties.
     * pConstraints is not used (always null).
     */
    public PageBlob createPageBlob(IBlobProperties pProperties, long pSize, IBlobConstraints pConstraints)
            throws StorageException {
        HttpPut put = new HttpPut(getBlobUri(pProperties.getName()));
        put.setHeader("x-ms-blob-type", "PageBlob");
        put.setHeader("x-ms-blob-content-length", String.valueOf(pSize));
        Blob.addBlobHeaders(put, pProperties);
        mStorage.execute(put, false);
        return new PageBlob(this, pProperties.getName(), pProperties);
    }

    /**
     * Copy Blob from pSourceBlob of this container, with the metadata (the source's when null); a
     * shared access signature is added to the source URL too. No copy status is awaited (copies
     * within an account are done at once). pConstraints is not used (always null).
     */
    public void copyBlob(String pDestContainer, String pDestBlob, String pSourceBlob, NameValueCollection pMetadata,
            IBlobConstraints pConstraints) throws StorageException {
        HttpRequestBase put = new HttpPut(mStorage.getUri(pDestContainer, pDestBlob, null));
        String source = getBlobUri(pSourceBlob).toString();
        if (mStorage.getCredentials() instanceof SharedKeyCredentialsWrapper) {
            source += "?" + ((SharedKeyCredentialsWrapper) mStorage.getCredentials()).getShareAccessUrl()
                .getSignedString();
        }
        put.setHeader("x-ms-copy-source", source);
        BlobStorageRest.addMetadata(put, pMetadata);
        mStorage.execute(put, false);
    }
}
