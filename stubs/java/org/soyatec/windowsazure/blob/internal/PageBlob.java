package org.soyatec.windowsazure.blob.internal;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IPageBlob;
import org.soyatec.windowsazure.blob.IPageRange;
import org.soyatec.windowsazure.blob.io.BlobStream;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.internal.util.NameValueCollection;
import org.w3c.dom.Element;

/**
 * Small replacement of the Azure SDK class, written for this project. Request bodies come from the
 * owning BlobStorageRest's createPageBlobEntity; writes carry the lease id of this blob's
 * properties, if any.
 */
public class PageBlob extends Blob implements IPageBlob {

    PageBlob(BlobContainerRest pContainer, String pBlobName, IBlobProperties pProperties) {
        super(pContainer, pBlobName, pProperties);
    }

    /**
     * Put Page of the data to the range (the service takes at most 4 MiB, 512-aligned), then Set
     * Blob Metadata when pMetadata is not null.
     */
    public void writePages(BlobStream pData, IPageRange pRange, NameValueCollection pMetadata)
            throws StorageException {
        HttpPut put = new HttpPut(getUri("comp=page"));
        put.setHeader("x-ms-page-write", "update");
        put.setHeader("x-ms-range", "bytes=" + pRange.getStartOffset() + "-" + pRange.getEndOffset());
        addLease(put, getProperties());
        put.setEntity(getStorage().createPageBlobEntity(pData, pRange));
        getStorage().execute(put, false);
        if (pMetadata != null) {
            putMetadata(pMetadata, getProperties());
        }
    }

    /** Get Page Ranges of the whole blob. */
    public List<IPageRange> getPageRegions(IPageRange pRange) throws StorageException {
        Element root = getStorage().executeXml(new HttpGet(getUri("comp=pagelist")));
        List<IPageRange> result = new ArrayList<>();
        for (Element r : BlobStorageRest.children(root, "PageRange")) {
            long start = Long.parseLong(BlobStorageRest.childText(r, "Start"));
            long end = Long.parseLong(BlobStorageRest.childText(r, "End"));
            result.add(new IPageRange() {
                public long getStartOffset() {
                    return start;
                }

                public long getEndOffset() {
                    return end;
                }
            });
        }
        return result;
    }
}
