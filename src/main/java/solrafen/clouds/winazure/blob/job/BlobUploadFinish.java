package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.AzureErrors;
import solrafen.clouds.winazure.blob.AzureMultiparts;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.clouds.winazure.blob.model.AzurePart;
import solrafen.clouds.winazure.blob.model.AzurePartialFile;
import solrafen.clouds.winazure.blob.model.BySection;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.BaseWriteJob;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.error.StorageException;

/**
 * After all by-section parts have been written, commit to a final single blob,
 * consolidating the parts. If a part is missing, wait a bit if less than
 * {@link TransferConfig#getMissingPartCountToWait()} parts are pending and check again,
 * otherwise stop.
 * 
 */
public class BlobUploadFinish extends BaseTransferJob<Void>
{
    private static final Logger sLog = LoggerFactory.getLogger(BlobUploadFinish.class);

    private final AzureSession mSession;
    private final MultipartUpload mUpload;
    private final WaitForAll mWaitForParts;

    private AzureMultiparts mMultiparts;

    /**
     * @param   pSession
     *          Not null.
     * @param   pUpload
     *          Not null.
     * @param   pParts
     *          Not null; the part jobs to wait for.
     */
    public BlobUploadFinish(AzureSession pSession, MultipartUpload pUpload, BaseWriteJob<?>[] pParts)
    {
        super(-2L);
        if (pSession == null)
        {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        if (pUpload == null)
        {
            throw new IllegalArgumentException("Null multipart upload not allowed.");
        }
        if (pParts == null)
        {
            throw new IllegalArgumentException("Null multipart list not allowed.");
        }
        mSession = pSession;
        mUpload = pUpload;
        // With no part jobs, nothing is waited on and runImpl goes straight to consolidation.
        mWaitForParts = pParts == null || pParts.length <= 0 ? null : new WaitForAll(pParts, true);
    }

    @Override
    protected void initializeTransfer() throws Exception
    {
        super.initializeTransfer();
        AzureErrors.setRetryHandlerTo(mSession, this);
    }

    AzureMultiparts getMultiparts()
    {
        if (mMultiparts == null)
        {
            // Created on first use and then reused for this job.
            mMultiparts = new AzureMultiparts(mSession);
        }
        return mMultiparts;
    }

    private TransferConfig getTransferConfig()
    {
        return mSession.getServiceConfig().getTransferConfig();
    }

    /**
     * This decides whether a failure can be treated as success. For the block API the final blob
     * exists; for the classic API the partial file reports itself complete.
     */
    private boolean isTransferDone(BySection pUpload) throws IOException, StorageException
    {
        // Is Block API
        if (pUpload.getPartialFile().isBlockApi())
        {
            return mSession.getObjectProperties(pUpload.getBucketName(), pUpload.getObjectKey()) != null;
        }
        // Is classic API
        else
        {
            return pUpload.getPartialFile().isComplete();
        }
    }

    private AzurePart[] listTransferParts() throws IOException, StorageException
    {
        // Is Block API
        if (mUpload.getPartialFile().isBlockApi())
        {
            List<IBlock> blocks = getMultiparts().listUncommittedBlocks((IBlockBlob) mUpload.getTargetBlob());
            return AzurePart.withBlocks(blocks);
        }
        // Is classic API
        else
        {
            AzurePartialFile partial = getMultiparts().readPartialFile(mUpload.getBucketName(),
                    mUpload.getObjectKey(), null);
            // Null when no partial file is found. The caller then keeps the parts it already had.
            return partial == null ? null : partial.getParts();
        }
    }

    private void deleteSectionFile() throws IOException, StorageException
    {
        mSession.deleteObject(mUpload.getBucketName(), mUpload.getObjectKey() + mSession.getPartialExt(), false);
    }

    protected void finalizeParallelUpload() throws IOException, StorageException
    {
        BySection upload = (BySection) mUpload;

        boolean done = false;
        // The loop is finished once the lowest contiguous byte reaches this size.
        long sizeToTransfer = mUpload.getPartialFile().getFinalSize();
        // Initially, fetch the section file to get an updated view of things.
        try
        {
            getMultiparts().updatePartialFile(upload);
        }
        catch (StorageException e)
        {
            // On a 404 (not found), the transfer may already have been completed; then there is nothing left to do.
            if (e.getStatusCode() == 404)
            {
                // A 404 only counts as success when the transfer is confirmed done. Any other
                // failure is rethrown.
                done = isTransferDone(upload);
            }

            if (!done)
            {
                throw e;
            }
        }

        // Ends when done, when cancelled or interrupted, or when too many parts are missing to keep
        // waiting.
        while (!done && !isCancelled())
        {
            AzurePart[] parts = mUpload.getPartialFile().getParts();

            // Refresh the parts from storage unless all of them are already known to be contiguous
            if (mUpload.getLowestContiguousByte() != sizeToTransfer)
            {
                try
                {
                    parts = listTransferParts();
                }
                catch (IOException e)
                {
                    // A listing failure is tolerated only if the final object is already complete.
                    if (isTransferDone(upload))
                    {
                        done = true;
                        break;
                    }

                    throw e;
                }
                catch (StorageException e)
                {
                    if (isTransferDone(upload))
                    {
                        done = true;
                        break;
                    }

                    throw e;
                }

                if (parts != null)
                {
                    // With null parts, the upload keeps its previous view of the parts.
                    upload.updatePartsFromStorage(parts);
                }

                if (sLog.isDebugEnabled())
                    sLog.debug("After listing parts, lcb is [" + mUpload.getLowestContiguousByte() + "]");
            }

            // Nothing contiguous yet: the transfer may have been completed by another process.
            if (mUpload.getLowestContiguousByte() == 0)
            {
                if (isTransferDone(upload))
                {
                    done = true;
                    break;
                }
            }

            // All parts are present and contiguous
            if (mUpload.getLowestContiguousByte() == sizeToTransfer)
            {
                try
                {
                    consolidateParts();
                    // Marked done before the section file is deleted. If the delete fails, the
                    // catch blocks accept it as long as the transfer checks as done. The continue
                    // then leaves the loop.
                    done = true;
                    deleteSectionFile();
                    continue;
                }
                catch (IOException e)
                {
                    // Consolidation may fail because another process already completed it. That
                    // counts as done, and any other failure propagates.
                    if (!isTransferDone(upload))
                    {
                        throw e;
                    }
                    done = true;
                }
                catch (StorageException e)
                {
                    if (!isTransferDone(upload))
                    {
                        throw e;
                    }
                    done = true;
                }
            }
            else
            {
                // Some parts are still missing; wait and check again if only a few are pending.
                long partSize = mUpload.getPartialFile().getPartSize();
                // Missing part count, rounded up. For example, 30 bytes left with a part size of
                // 16 gives (30 + 15) / 16 = 2 parts.
                long bytes = sizeToTransfer - AzurePart.getTotalBytes(parts, false);
                long missing = (bytes + partSize - 1) / partSize;
                // Below the threshold, sleep and check again. Otherwise leave the loop with the
                // upload unfinished; the method then returns without consolidating and without
                // throwing.
                if (missing < getTransferConfig().getMissingPartCountToWait())
                {
                    try
                    {
                        Thread.sleep(getTransferConfig().getMissingPartCountWait());
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        // Only cancellation raises here. Stopping for too many missing parts returns normally.
        if (!done && isCancelled())
        {
            throw new IOException("Finalization was cancelled for section [" + upload.getTransferSection() + "]");
        }
    }

    private void consolidateParts() throws StorageException
    {
        mUpload.updateContentLength();
        getMultiparts().completeUpload(mUpload);
    }

    @Override
    protected void runImpl() throws Throwable
    {
        // 1) Wait for the parts to get done
        if (mWaitForParts != null)
        {
            mWaitForParts.run();
        }

        // 2) Check their current status
        if (mWaitForParts == null || mWaitForParts.hasCompleted())
        {
            // By-section uploads check their parts before consolidating
            if (mUpload instanceof BySection)
            {
                finalizeParallelUpload();
            }
            else
            {
                consolidateParts();
            }
        }
        else if (!isCancelled() && mWaitForParts != null && mWaitForParts.getError() != null)
        {
            throw mWaitForParts.getError();
        }
    }

    @Override
    public Void getResult()
    {
        return null;
    }

    @Override
    protected String getDescription()
    {
        String section = "";
        // The section suffix is added only for a non-empty unique id.
        if (mUpload.getPartialFile() != null && mUpload.getPartialFile().getTransferUniqueId() != null)
        {
            section = mUpload.getPartialFile().getTransferUniqueId();
            if (!section.isEmpty())
                section = ", section [" + section + "]";
        }
        return super.getDescription() + " for [" + mUpload.getPath() + "]" + section;
    }

}
