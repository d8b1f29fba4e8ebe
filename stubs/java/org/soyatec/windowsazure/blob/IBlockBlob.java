package org.soyatec.windowsazure.blob;

import org.soyatec.windowsazure.error.StorageException;

import java.util.List;

/** Small replacement of the Azure SDK type, written for this project. */
public interface IBlockBlob extends IBlob {

    /**
     * Commits the blocks in the given order (the latest version of each), with the content type,
     * metadata and lease id of the properties.
     */
    void putBlockList(IBlobProperties pProperties, List<String> pBlockIds) throws StorageException;

    /** Get Block List. pLeaseId and pSnapshot are not used (always null). */
    IListBlocksResult listBlocks(boolean pCommitted, boolean pUncommitted, String pLeaseId, String pSnapshot)
            throws StorageException;
}
