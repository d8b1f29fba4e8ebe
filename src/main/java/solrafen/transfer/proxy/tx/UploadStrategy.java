package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForJob;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.UploadResume;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.UploadCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one upload as jobs on the transfer executor: the start job, then one write of the whole
 * file (single put) or the writes of the parts, then, for a multipart upload, the finalizer.<br/>
 * Subclasses build the jobs and calls of their storage.
 */
public abstract class UploadStrategy {
    private static final Logger sLog = LoggerFactory.getLogger( UploadStrategy.class );

    private final TrapTransfer mTransfer;
    private final Connector mSession;
    private final JobExecutor mExecutor;
    private final GatheringUpload mGatheringUpload;
    private final List<AsJob<?>> mJobs = new ArrayList<AsJob<?>>();
    private AsJob<? extends UploadResume<?>> mStarter;

    /**
     * @param pGatheringUpload null when each chunk is a part
     */
    protected UploadStrategy(TrapTransfer pTransfer, Connector pSession, JobExecutor pExecutor,
                             GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mSession = pSession;
        mExecutor = pExecutor;
        mGatheringUpload = pGatheringUpload;
    }

    protected Connector getRemoteSession() {
        return mSession;
    }

    protected TrapTransfer getTransfer() {
        return mTransfer;
    }

    protected GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }

    /**
     * Returns where the upload stands, as the start job found or created it (null before).
     */
    protected UploadResume<?> getResumeInfo() {
        return mStarter == null ? null : mStarter.getResult();
    }

    protected abstract AsJob<? extends UploadResume<?>> createUploadStarter();

    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    protected abstract void abortMultipartUpload() throws Exception;

    /**
     * Records what was uploaded so far, so that a resume can continue from there.
     */
    protected abstract void cancelUpload() throws Exception;

    /**
     * Runs the upload and returns when it is done. On a failure, or when the calling thread is
     * interrupted while waiting, it cancels its jobs, calls cancelUpload() and
     * abortMultipartUpload(), and rethrows.
     */
    public void run() throws Exception {
        try {
            mStarter = createUploadStarter();
            runAndWait( mStarter );
            BaseWriteJob<?>[] writes = createWriteJobs();
            for( BaseWriteJob<?> write : writes ) {
                submit( write );
            }
            if( mTransfer.getUploadPolicy() == UploadPolicy.SINGLE_PUT ) {
                waitFor( writes[0] );
            } else {
                // The finalizer waits for the part jobs itself.
                runAndWait( createMultipartFinalizer( writes ) );
            }
        } catch( Throwable t ) {
            cancel( t );
            throw t;
        }
    }

    /**
     * One write of the whole file for a single put. Otherwise the parts of the file, or of its
     * section, from the start when not resuming, else from the start job's lowest contiguous byte.
     */
    private BaseWriteJob<?>[] createWriteJobs() {
        long size = mTransfer.getSizeToTransfer();
        if( mTransfer.getUploadPolicy() == UploadPolicy.SINGLE_PUT ) {
            return new BaseWriteJob<?>[] { createWriteJob( createWriteFileCall( size ), 0, size ) };
        }
        long start = 0;
        long end = size;
        TransferSection section = mTransfer.getTransferSection();
        if( section != null ) {
            start = section.getStartOffset();
            end = Math.min( size, start + section.getLength() );
        }
        long partSize = mTransfer.getPartSize();
        long offset = start;
        int index = (int) (start / partSize);
        if( mTransfer.isAllowResume() ) {
            UploadResume<?> resume = getResumeInfo();
            offset = Math.max( start, resume.getLowestContiguousByte() );
            index = resume.getLowestPartId();
            sLog.info( "Resuming [" + mTransfer.getId() + "] from byte [" + offset + "], part [" + index + "]" );
        }
        List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        for( ; offset < end; offset += partSize, index++ ) {
            long length = Math.min( partSize, end - offset );
            jobs.add( createWriteJob( createWritePartCall( index, offset, length ), offset, length ) );
        }
        return jobs.toArray( new BaseWriteJob<?>[jobs.size()] );
    }

    /**
     * The job runs the call with a stream of the transfer's bytes at pOffset, opened each time it
     * runs: a recoverable error is retried by the session's job retry handler.
     */
    private <T> BaseWriteJob<T> createWriteJob(final WriteCall<T> pCall, final long pOffset, final long pLength) {
        BaseWriteJob<T> job = new BaseWriteJob<T>( new WriteCall<T>() {
            @Override
            public T call() throws Exception {
                try( InputStream is = mTransfer.openStream( pOffset, pLength ) ) {
                    ((UploadCall) pCall).setStream( is );
                    return pCall.call();
                }
            }

            @Override
            public String toString() {
                return pCall + " at [" + pOffset + "]";
            }
        } );
        job.setRetryHandler( mSession.getJobRetryHandler() );
        return job;
    }

    private void submit(AsJob<?> pJob) {
        mJobs.add( pJob );
        mExecutor.submit( pJob );
    }

    private void runAndWait(AsJob<?> pJob) throws Exception {
        submit( pJob );
        waitFor( pJob );
    }

    /**
     * Waits for the job and throws its error when it did not complete.
     */
    private static void waitFor(AsJob<?> pJob) throws Exception {
        new WaitForJob<>( pJob ).waitForResult();
        if( !pJob.isCompleted() ) {
            throw new CancellationException( "Job cancelled: " + pJob );
        }
    }

    private void cancel(Throwable pCause) {
        sLog.warn( "Cancelling upload [" + mTransfer.getId() + "]: " + pCause );
        for( AsJob<?> job : mJobs ) {
            if( !job.isFinished() ) {
                job.cancel();
            }
        }
        try {
            cancelUpload();
        } catch( Exception e ) {
            sLog.warn( "Cancelling upload [" + mTransfer.getId() + "] failed", e );
        }
        try {
            abortMultipartUpload();
        } catch( Exception e ) {
            sLog.warn( "Aborting upload [" + mTransfer.getId() + "] failed", e );
        }
    }
}
