package org.soyatec.windowsazure.blob;

import org.soyatec.windowsazure.blob.io.BlobStream;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.internal.util.NameValueCollection;

import java.util.List;

/** Small replacement of the Azure SDK type, written for this project. */
public interface IPageBlob extends IBlob {

    /** Writes the data to the 512-aligned range, then sets the metadata when it is not null. */
    void writePages(BlobStream pData, IPageRange pRange, NameValueCollection pMetadata) throws StorageException;

    /** The written ranges of the whole blob. pRange is not used (always null). */
    List<IPageRange> getPageRegions(IPageRange pRange) throws StorageException;
}
