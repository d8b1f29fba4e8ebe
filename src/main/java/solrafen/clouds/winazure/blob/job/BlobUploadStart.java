/*
 * Prepares the target of a blob upload before any data is sent, producing a MultipartUpload (or
 * its per-section BySection form) that carries the bucket, key, metadata, any uncommitted blocks,
 * the chunk size, the .partial descriptor and the target blob. runImpl takes one of two paths. A
 * non-first section waits in startOtherSection for the first section to publish a matching
 * .partial file. A whole upload or a first section inspects the existing object, deletes leftovers
 * as needed, and either resumes or starts fresh. The outcome is held in mStarted and returned by
 * getResult; when waiting can be suspended, the wait's clock survives in mResumableState so
 * runResume continues the same wait.
 */
package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.AzureAcl;
import solrafen.clouds.winazure.blob.AzureConstants;
import solrafen.clouds.winazure.blob.AzureErrors;
import solrafen.clouds.winazure.blob.AzureMultiparts;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.clouds.winazure.blob.azure4j.MetaData;
import solrafen.clouds.winazure.blob.model.AzurePartialFile;
import solrafen.clouds.winazure.blob.model.BySection;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.concurrent.ResumableException;
import solrafen.frameworks.concurrent.ResumableRunnable;
import solrafen.frameworks.net.UDecoding;
import solrafen.frameworks.net.UEncoding;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.BlobType;
import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.error.StorageException;

/**
 * Runs as a transfer job whose result is the started upload; the ResumableRunnable methods at the
 * end let the job be run again while a non-first section is still waiting.
 */
public class BlobUploadStart
        extends
            BaseTransferJob<MultipartUpload>
        implements
            AzureConstants,
            ResumableRunnable {
    private static final Logger sLog = LoggerFactory.getLogger(BlobUploadStart.class);
    private final AzureSession mSession;
    private final AzureMultiparts mMultiparts;
    private final String mTransferId;
    private final URI mDestURI;
    private final AzureAcl mAcl;
    private final Map<String, Object> mMetadata;
    private final boolean mIsBlock;
    private final boolean mResume;
    private final int mChunkSize;
    private final long mPartSize;
    private final long mFileSize;
    private final TransferSection mSection;
    private final boolean mEnableStartchecks;
    private final boolean mDeleteBeforeUpload;
    /**
     * Null until startOtherSection gives up one try with a ResumableException; once set, it marks
     * later runs as resumed and carries the elapsed-time clock across them.
     */
    private ResumableState mResumableState;
    /**
     * The job's result; it stays null if no start was built, for example when a section wait is
     * cancelled.
     */
    private MultipartUpload mStarted;

    public BlobUploadStart(
        final AzureSession pSession,
        final String pTransferId,
        final URI pURI,
        final AzureAcl pACL,
        final boolean pIsBlock,
        final boolean pResume,
        final long pFileSize,
        final int pTransferChunkSize,
        final long pPartSize,
        final Map<String, Object> pMetadata,
        boolean pEnableStartchecks,
        boolean pDeleteBeforeUpload,
        final TransferSection pTransferSection) {
        super(-1L);
        mSession = pSession;
        mTransferId = pTransferId;
        mDestURI = pURI;
        mAcl = pACL;
        mMetadata = pMetadata;
        mIsBlock = pIsBlock;
        mResume = pResume;
        mFileSize = pFileSize;
        mChunkSize = pTransferChunkSize;
        mPartSize = pPartSize;
        mEnableStartchecks = pEnableStartchecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
        mSection = pTransferSection;
        // Instance constant
        mMultiparts = new AzureMultiparts(mSession);
        // Checks run after every field is assigned, so a null session or destination URI fails
        // construction with IllegalArgumentException; the AzureMultiparts above is built from the
        // session before this check.
        checkState();
    }

    private void checkState() {
        if (mSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        if (mDestURI == null) {
            throw new IllegalArgumentException("Null destination URI not allowed.");
        }
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        // After the base initialization, the session's retry handling is pointed at this job.
        AzureErrors.setRetryHandlerTo(mSession, this);
    }

    /**
     * @param pFile Partial file read from storage.
     */
    boolean sectionMatches(AzurePartialFile pFile) {
        // UploadStarter decides the match from this section and the part size; callers drop or
        // keep waiting past a .partial that does not match.
        return UploadStarter.sectionMatches(mSection, mPartSize, pFile);
    }

    protected TransferConfig getTransferConfig() {
        return mSession.getServiceConfig().getTransferConfig();
    }

    /**
     * Start other section of transfer. We must wait for first section to complete
     * initialization. So we try a predetermined duration of time...
     * 
     * @throws StorageException
     * @throws IOException
     */
    protected void startOtherSection() throws IOException, StorageException {
        Browsable.BucketAndKey bn = mSession.getBucketAndKey(mDestURI, false, false);
        String bucket = bn.getBucket();
        String key = bn.getKey();
        // A resumed run reuses the stored clock, so the time limit counts from the first attempt,
        // not from each re-run.
        Chrono chrono = mResumableState != null ? mResumableState.mChrono : new Chrono();
        TransferSection.WaitForSectionZero wfz = getTransferConfig().getWaitForParallelTransfer();
        // The wait ends on cancel or once the elapsed time exceeds the configured maximum; because
        // the test is <=, a maximum of 0 still allows one read at 0 ms elapsed.
        while ( !isCancelled()  &&  chrono.elapsedMillis() <= wfz.getMaxToWait4Start()) {
            AzurePartialFile dotPartial = mMultiparts.readPartialFile(bucket, key, null);
            if (sLog.isTraceEnabled()) {
                sLog.trace("Read partial file [" + dotPartial + "]");
            }
            if (dotPartial != null && sectionMatches(dotPartial)) {
                IBlob blob = mIsBlock
                    ? mSession.getBlockBlob(bucket, null, null, key)
                    : mSession.getPageBlob(bucket, null, null, key);
                List<IBlock> blocks = null;
                // FIXME: check if this is OK...
                Map<String, Object> meta = mMetadata;
                // A resuming block upload picks up its uncommitted blocks, a page blob takes its
                // metadata from the stored blob through MetaData.toStatTimes, and a non-resumed
                // block upload keeps the constructor's metadata with no block list.
                if (mIsBlock && mResume) {
                    blocks = mMultiparts.listUncommittedBlocks((IBlockBlob) blob);
                } else if ( !mIsBlock) {
                    IBlobProperties props = mSession.getObjectProperties(bucket, key);
                    meta = MetaData.toStatTimes(props.getMetadata());
                }
                BySection started = new BySection(
                        mTransferId,
                        bucket,
                        key,
                        meta,
                        blocks,
                        mChunkSize,
                        dotPartial,
                        mSection);
                started.setTargetBlob(blob); // Saves an access
                // Init map segment // TODO - review this. Iterate on segments?
                started.initSection(mResume);
                // OK here
                mStarted = started;
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Started blob upload [" + started + "]");
                }
                return;
            } else if (UploadStarter.RESUMABLE_ENABLED) {
                if (mResumableState == null) {
                    mResumableState = new ResumableState(chrono);
                }
                throw new ResumableException(
                        this,
                        "Main upload section not found for [" + bucket + "/"
                                + key + "] after ["
                                + chrono.elapsedMillis() + "] millis.");
            }
            try {
                // The configured wait policy derives the sleep from the elapsed time.
                Thread.sleep(wfz.getWait4StartDelay(chrono.elapsedMillis()));
            } catch (InterruptedException e) {
                // Just ignore
            }
        }
        // A cancelled wait returns quietly with mStarted still null; only a timeout raises
        // IOException.
        if ( !isCancelled()) {
            sLog.warn("Stopped waiting for main upload section for [" + bucket + "/" + key + "] after ["
                    + chrono.elapsedMillis() + "] millis.");
            throw new IOException("No upload found for [" + bucket + "/" + key + "] after ["
                    + chrono.elapsedMillis() + "] millis.");
        }
    }

    @Override
    protected void runImpl() throws IOException, StorageException, InvalidRequestException {
        Browsable.BucketAndKey bn = mSession.getBucketAndKey(mDestURI, false, false);
        String bucket = bn.getBucket();
        String key = bn.getKey();
        // Get the partial upload file if any
        if (sLog.isDebugEnabled()) {
            String re = mResumableState == null ? "" : "resuming ";
            sLog.debug("BlobUpload " + re + "start to [" + bucket + "/" + key
                    + "], id [" + mTransferId + "], block-api [" + mIsBlock
                    + "], resume [" + mResume + "], size [" + mFileSize
                    + "], part-size [" + mPartSize + "], section [" + mSection
                    + "], start-checks [" + mEnableStartchecks + "]");
        }
        // The directory check needs start checks on and is skipped once mResumableState has been
        // set by an earlier run.
        if (mResumableState == null && mEnableStartchecks && mSession.directoryExists(bucket, key)) {
            throw new InvalidRequestException(TrapError.PATH_ALREADY_EXISTS, "A directory exists with this path: "
                    + key);
        }
        // A non-first section neither creates nor deletes anything itself; it depends on the first
        // section having written the shared .partial file.
        if (mSection != null && !mSection.isFirst()) {
            // Partial, not first file upload start
            startOtherSection();
            return;
        }
        IBlobProperties partial = null;
        // Without start checks, partial stays null, so the code below treats the target as absent
        // and starts fresh.
        if (mEnableStartchecks) {
            partial = mSession.getObjectProperties(bucket, key);
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("BlobUpload start [" + mTransferId + "]"
                    + (mEnableStartchecks ? " got partial [" + partial + "]" : ""));
        }
        IBlob blob = null;
        boolean toDelete = false;
        if (partial != null) {
            blob = mIsBlock
                ? mSession.getBlockBlob(bucket, null, null, key)
                : mSession.getPageBlob(bucket, null, null, key);
            boolean wasBlock = partial.getBlobType() == BlobType.BlockBlob;
            // Worked cases: resuming a page-blob upload onto an existing page blob keeps it when
            // it has metadata or the upload is sectioned; a block upload, a type mismatch or a
            // non-resumed run marks it for deletion.
            if (mResume
                    && mIsBlock == wasBlock
                    && !mIsBlock
                    && (partial.getMetadata() != null || mSection != null)) {
                // OK
            } else {
                // Re-start. Delete previous .partial file.
                toDelete = true;
            }
        } else if ( !mResume  &&  mEnableStartchecks  &&  mDeleteBeforeUpload) {
            // Make sure we did not left garbage...
            toDelete = true;
        }
        // Only the .partial sidecar (key plus partial extension) is removed here. Clearing blob and
        // partial makes a new blob get created below.
        if (toDelete) {
            mSession.deleteObject(bucket, key + mSession.getPartialExt(), true);
            blob = null;
            partial = null;
        } else if (mSection == null  &&  mEnableStartchecks  &&  mDeleteBeforeUpload) {
            mSession.deleteObject(bucket, key + mSession.getPartialExt(), false);
        }
        AzurePartialFile dotPartial = null;
        // Sectioned uploads share one .partial file; it is kept only if it matches this section,
        // and for page blobs only while the blob itself still exists.
        if (mSection != null) {
            dotPartial = mMultiparts.readPartialFile(bucket, key, null);
            if (dotPartial != null) {
                if ( !mIsBlock && partial == null) {
                    dotPartial = null;
                } else if ( !sectionMatches(dotPartial)) {
                    dotPartial = null;
                }
            }
            if (sLog.isTraceEnabled()) {
                sLog.trace("BlobUpload start [" + mTransferId + "] .partial [" + dotPartial + "]");
            }
            // With no usable .partial, the target object is removed and a new shared .partial is
            // created carrying the section's transfer unique id.
            if (dotPartial == null) {
                // Delete any leftover(s)
                mSession.deleteObject(bucket, key);
                blob = null;
                partial = null;
                // create a partial for first section

                dotPartial = mMultiparts.createPartialFile(
                        mDestURI,
                        mIsBlock,
                        mFileSize,
                        mPartSize,
                        mTransferId,
                        mSection.getTransferUniqueId());
            }
        }
        // A whole-file upload always builds its .partial descriptor here, from the URI, blob kind,
        // partial extension, sizes and transfer id.
        if (dotPartial == null) {
            dotPartial = AzurePartialFile.createPartialFile(
                    mDestURI,
                    mIsBlock,
                    mSession.getPartialExt(),
                    mFileSize,
                    mPartSize,
                    mTransferId);
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Got .partial [" + partial + "]");
        }
        // Metadata comes from the existing blob when there is one, else from the constructor; when
        // partial is null, meta is the constructor's map itself, so the puts below change that
        // map.
        Map<String, Object> meta = partial != null
            ? MetaData.toStatTimes(partial.getMetadata())
            : mMetadata;
        if (meta == null) {
            // Meta data was fooley !
            meta = new HashMap<String, Object>();
        }
        // Only the lowest contiguous byte is carried over from the old metadata; the old transfer
        // id is only logged and is then replaced by this job's URL-encoded id.
        if (partial != null) {
            // Add previous transfer info
            String slcb = null;
            String transferId = null;
            if (partial.getMetadata() != null) {
                slcb = partial.getMetadata().getSingleValue(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
                transferId = partial.getMetadata().getSingleValue(AS_META_TRANSFER_ID_KEY);
            }
            if (slcb != null) {
                String trId = transferId == null ? "none" : UDecoding.urlDecode(transferId);
                if (sLog.isInfoEnabled()) {
                    sLog.info("Resume info for [" + AzureSession.format(bucket, key) + "], lcb [" + slcb
                            + "], recorded transfer-id [" + trId + "]");
                }
                meta.put(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY, slcb);
            } else {
                String detail = partial.getMetadata() == null ? "any" : "solrafen";
                sLog.warn("Retrieved .partial for [" + AzureSession.format(bucket, key) + "], without " + detail
                        + " meta-data.");
            }
        }
        meta.put(AS_META_TRANSFER_ID_KEY, UEncoding.urlEncode(mTransferId));
        List<IBlock> blocks = null;
        // When no existing object was kept, the block blob reference is fetched here so its
        // uncommitted blocks can be listed.
        if (mIsBlock && mResume) {
            if (partial == null) {
                blob = mSession.getBlockBlob(bucket, null, null, key);
            }
            blocks = mMultiparts.listUncommittedBlocks((IBlockBlob) blob);
        }
        // Resume path: block resume with a block list, or resume of an existing page blob. Anything
        // else falls to the fresh start below.
        if (blocks != null || !mIsBlock && mResume && partial != null) {
            mStarted = mSection == null
                ? new MultipartUpload(
                    mTransferId,
                    bucket,
                    key,
                    meta,
                    blocks,
                    mChunkSize,
                    dotPartial)
                : new BySection(
                    mTransferId,
                    bucket,
                    key,
                    meta,
                    blocks,
                    mChunkSize,
                    dotPartial,
                    mSection);
            if (sLog.isInfoEnabled()) {
                sLog.info("Resuming [" + AzureSession.format(bucket, key)
                        + "], lowest-contiguous-byte: [" + getLowestContiguousByte() + "]");
            }
        }
        // Create an empty blob to put into
        if (blob == null) {
            // FIXME replace with metadata...
            blob = mIsBlock
                ? mSession.getBlockBlob(bucket, null, mAcl, key)
                : mSession.createPageBlob(bucket, null, mAcl, key, null, mFileSize);
        }
        // A resumed start only needs the blob attached; a fresh start resets the lowest contiguous
        // byte to "0" and records the transfer id.
        if (mStarted != null) {
            mStarted.setTargetBlob(blob); // Saves an access
        } else {
            meta.put(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY, "0");
            meta.put(AS_META_TRANSFER_ID_KEY, UEncoding.urlEncode(mTransferId));
            mStarted = mSection == null
                ? new MultipartUpload(
                    mTransferId,
                    bucket,
                    key,
                    meta,
                    null,
                    mChunkSize,
                    dotPartial)
                : new BySection(
                    mTransferId,
                    bucket,
                    key,
                    meta,
                    null,
                    mChunkSize,
                    dotPartial,
                    mSection);
            mStarted.setTargetBlob(blob); // Saves an access
            // Only page blobs are updated through AzureMultiparts right after a fresh start.
            if ( !mIsBlock) {
                mMultiparts.updatePageBlob(mStarted);
            }
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Started blob-upload [" + mStarted + "]");
        }
    }

    /**
     * Reports 0 until a start has been built.
     */
    public long getLowestContiguousByte() {
        return mStarted == null ? 0L : mStarted.getLowestContiguousByte();
    }

    @Override
    public MultipartUpload getResult() {
        return mStarted;
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " for [" + mDestURI.getPath() + "]";
    }

    /**
     * Reads mResumableState without a null check, so it needs needRunResume to be true; a null
     * unit means milliseconds, and the delay comes from the same policy as the in-loop sleep,
     * converted from milliseconds to pUnit.
     */
    public long getRunResumeDelay(TimeUnit pUnit) {
        if (pUnit == null) {
            pUnit = TimeUnit.MILLISECONDS;
        }
        return pUnit.convert(getTransferConfig()
                .getWaitForParallelTransfer()
                .getWait4StartDelay(mResumableState.mChrono.elapsedMillis()),
                TimeUnit.MILLISECONDS);
    }

    public boolean needRunResume() {
        // After ResumableException.
        return mResumableState != null;
    }

    /**
     * A re-run goes through runImpl again, which for a non-first section resumes the wait with the
     * stored clock.
     */
    public void runResume() {
        run();
    }

    /** Used to resume starting if main section not started yet. */
    private class ResumableState {
        private Chrono mChrono;

        public ResumableState(Chrono pChrono) {
            mChrono = pChrono;
        }
    }
}
