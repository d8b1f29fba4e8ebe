/*
 * Runs multipart uploads to Azure blob storage through an AzureSession, and keeps a JSON
 * partial-file record for page-blob uploads next to the target blob. Block-blob uploads are
 * finished by committing their block ids. Page-blob uploads are finished by writing the blob's
 * properties and metadata. To update the partial file, the code leases the partial blob, reads the
 * stored copy under that lease and merges it into the upload in memory. It then writes the merged
 * record back with the same lease and releases the lease in a finally block once it has been
 * acquired. cancelUpload hands the page-blob update to the session's executeWithRetry.
 */
package solrafen.clouds.winazure.blob;

import solrafen.clouds.winazure.blob.model.AzurePart;
import solrafen.clouds.winazure.blob.model.AzurePartialFile;
import solrafen.clouds.winazure.blob.model.BySection;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.util.clock.Chrono;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.blob.IListBlocksResult;
import org.soyatec.windowsazure.error.StorageException;

public class AzureMultiparts
{
    private final static Logger sLog = LoggerFactory.getLogger(AzureMultiparts.class);

    /**
     * Session shared by every method here for storage calls, leases and service configuration such
     * as lock timings and the partial-file extension.
     */
    private final AzureSession mConnector;

    public AzureMultiparts(AzureSession pConnector)
    {
        super();
        mConnector = pConnector;
    }

    /**
     * A null upload, a null target or a block-blob target all give false, so the page-blob paths
     * return without doing anything for them.
     */
    private boolean isPageBlob(final MultipartUpload pUpload)
    {
        if ((pUpload != null) && (pUpload.getTargetBlob() != null)
                && !(pUpload.getTargetBlob() instanceof IBlockBlob))
        {
            return true;
        }
        return false;
    }

    public void cancelUpload(final MultipartUpload pUpload) throws IOException, StorageException
    {
        if (!isPageBlob(pUpload))
            return;

        if (sLog.isInfoEnabled())
            sLog.info("Canceling multi-part upload " + pUpload); //$NON-NLS-1$
        // Runs once before the callable is built, so it is not part of what executeWithRetry
        // repeats.
        pUpload.updateLcb();

        Callable<Void> call = new Callable<Void>()
        {
            @Override
            public Void call() throws IOException, StorageException
            {
                updatePageBlob(pUpload);
                return null;
            }
        };
        mConnector.executeWithRetry(call);
    }

    public void updatePageBlob(final MultipartUpload pStarted) throws IOException, StorageException
    {
        if (!isPageBlob(pStarted))
            return;

        // Only BySection uploads carry a partial file to merge; other page-blob uploads only get
        // their properties written.
        if (pStarted instanceof BySection)
        {
            updatePartialFile((BySection)pStarted);
        }
        // Properties and metadata are written after the partial file has been merged and saved, so
        // a failure in that step leaves them unset.
        mConnector.setBlobProperties(pStarted.getTargetBlob(), pStarted.getMetadata());
    }

    private String lockPartialFile(AzurePartialFile pPartial) throws IOException, StorageException
    {
        String lock = null;
        // Both values are used as milliseconds, by elapsedMillis and Thread.sleep. For example, a
        // timeout of 10000 and a wait of 500 allow about 20 attempts, fewer when lockBlob itself
        // is slow.
        long lockTimeout = mConnector.getServiceConfig().getPartialLockTimeout();
        long lockWait = mConnector.getServiceConfig().getPartialLockWait();

        Chrono chrono = new Chrono();
        // Keeps trying until a lease is granted, the timeout has elapsed or the thread is
        // interrupted. A timeout of zero or less makes no attempt and ends in the IOException below.
        while ((lock == null) && (chrono.elapsedMillis() < lockTimeout))
        {
            // try to get lock
            lock = mConnector.lockBlob(pPartial.getBucket(), pPartial.getStorageObject());
            // if failure or lock acquired then return immediately. if failure
            // and not timed out, wait then try again
            if ((lock == null) && (chrono.elapsedMillis() < lockTimeout))
            {
                // wait until we can try to lock again
                try
                {
                    // An interrupt keeps its flag and stops waiting, so no lock is acquired.
                    Thread.sleep(lockWait);
                }
                catch (InterruptedException pE)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (lock == null)
        {
            // The message names the partial key, while the lease was requested on the bucket and
            // storage object.
            throw new IOException("Could not acquire lock on [" + pPartial.getPartialKey() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (sLog.isDebugEnabled())
            sLog.debug("Acquired lock [" + lock + "] on [" + pPartial + "]"); //$NON-NLS-1$////$NON-NLS-2$
        return lock;
    }

    private void releasePartialFile(AzurePartialFile pPartial, String pLease) throws StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Releasing lock [" + pLease + "] on [" + pPartial + "]"); //$NON-NLS-1$////$NON-NLS-2$
        // The lease must be the one returned by lockPartialFile for the same partial file.
        mConnector.unlockBlob(pPartial.getBucket(), pPartial.getStorageObject(), pLease);
    }

    public void updatePartialFile(BySection pUpload) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Updating partial file for [" + pUpload + "]"); //$NON-NLS-1$ //$NON-NLS-2$

        AzurePartialFile partial = pUpload.getPartialFile();
        // Taken before the try, so a failed acquisition throws without attempting a release.
        String lock = lockPartialFile(partial);
        try
        {
            // Reads by target key; readPartialFile adds the partial extension itself. The result
            // is null when the blob is missing or empty.
            AzurePartialFile remote = readPartialFile(partial.getBucket(), partial.getTargetKey(), lock);
            pUpload.mergePartsWith(remote);
            // Writes the local state, now merged, with the held lease. The returned properties are
            // not kept here.
            writePartialFile(partial, lock);
        }
        finally
        {
            releasePartialFile(partial, lock);
        }
    }

    public void completeUpload(MultipartUpload pUpload) throws StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Completing upload for [" + pUpload + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        IBlob upload = pUpload.getTargetBlob();
        // Block blobs are committed with their metadata and the block ids taken from the upload's
        // parts. For page blobs the content is already in place, so only the properties are saved.
        if (upload instanceof IBlockBlob)
        {
            mConnector.finalizeBlockBlobUpload((IBlockBlob)upload, pUpload.getMetadata(),
                    AzurePart.getBlockIds(pUpload.getParts()));
        }
        else
        {
            // the upload for page blob ended, we can save the blob as complete
            // (content complete and metadata)
            mConnector.setBlobProperties(upload, pUpload.getMetadata());
        }
    }

    /** Lists the uncommitted blocks of the given block blob */
    public List<IBlock> listUncommittedBlocks(IBlockBlob pTargetBlob) throws IOException, StorageException
    {
        List<IBlock> blocks = null;
        // A null result leaves blocks null, and null is what the method returns, not an empty
        // list.
        IListBlocksResult iblocks = mConnector.listBlocks(pTargetBlob, false, true);
        if (iblocks != null)
        {
            blocks = iblocks.getUncommittedBlocks();
        }

        if (sLog.isInfoEnabled())
        {
            // A null list is logged as zero blocks.
            int nbblocks = (blocks == null) ? 0 : blocks.size();
            sLog.info("Retrieved [" + nbblocks + "] uncommitted blocks."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return blocks;
    }

    public AzurePartialFile readPartialFile(String pBucket, String pKey, String pLeaseId) throws IOException,
            StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Reading partial file in " + AzureSession.format(pBucket, pKey)); //$NON-NLS-1$ //$NON-NLS-2$

        AzurePartialFile result = null;
        // The partial blob's name is the key plus the session's partial extension. Null properties
        // mean no such blob, and the result stays null.
        IBlobProperties props = mConnector.getObjectProperties(pBucket, pKey + mConnector.getPartialExt());
        if (props != null)
        {
            // Epoch milliseconds, or -1 when the service reported no modification time; it is
            // passed on to fromJson.
            long lastMod = props.getLastModifiedTime() != null ? props.getLastModifiedTime().getTime() : -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole blob is buffered in memory, and the caller's lease id is passed along,
            // which may be null.
            mConnector.download(pBucket, pKey + mConnector.getPartialExt(), null, null, null, pLeaseId, baos);
            byte[] data = baos.toByteArray();
            // Empty content is treated like a missing blob and yields null.
            if (data.length > 0)
            {
                result = AzurePartialFile.fromJson(data, lastMod);
                // Stored so that a later lock or unlock can reach this blob through
                // getStorageObject.
                result.setStorageObject(props);
            }
        }

        if (sLog.isDebugEnabled())
            sLog.debug("Read partial file in " + AzureSession.format(pBucket, pKey) + ": [" + result + "]"); //$NON-NLS-1$//$NON-NLS-2$
        return result;
    }

    private IBlobProperties writePartialFile(AzurePartialFile pPartial, String pLeaseId) throws IOException,
            StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Writing to storage - partial [" + pPartial + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        byte[] bytes = pPartial.toJsonBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // The content length given to the upload is the exact size of the serialized JSON.
        int len = bytes.length;
        // Uploaded under the partial key. The lease id is null when createPartialFile writes a new
        // record.
        IBlob blob = mConnector.uploadBlob(pPartial.getBucket(), null, null, pPartial.getPartialKey(), bais, len, null,
                true, pLeaseId);
        return blob.getProperties();
    }

    public AzurePartialFile createPartialFile(final URI pUri, boolean pBlockApi, long pFinalSize, long pPartSize,
            String pTransferId, String pTransferUniqueId) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled())
            sLog.debug("Creating partial file for [" + pUri.getPath() + "]"); //$NON-NLS-1$ //$NON-NLS-2$

        AzurePartialFile result = AzurePartialFile.createPartialFile(pUri, pBlockApi, mConnector.getPartialExt(),
                pFinalSize, pPartSize, pTransferId);
        // Set before writePartialFile, so the id is in place when the record is serialized.
        result.setTransferUniqueId(pTransferUniqueId);
        // No lease is passed because the record is new and nothing holds a lease on it yet.
        IBlobProperties props = writePartialFile(result, null);
        // Keeps the written blob's properties on the record for later lock and unlock calls.
        result.setStorageObject(props);
        return result;
    }

}
