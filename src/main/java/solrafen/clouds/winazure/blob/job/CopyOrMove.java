/*
 * Runs one copy or move of an object between bucket/key pairs as a browse action. executeImpl
 * wraps the work in a SimpleCopyOrMove job, registers a listener on it, submits it and returns.
 * The action's outcome is reported later from that listener: a completed finish calls
 * actionCompleted, while an incomplete finish or an error calls actionFailed with the job's error.
 */
package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.browse.job.AbstractBrowseAction;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.error.StorageException;

public class CopyOrMove extends AbstractBrowseAction<Void> {
    static final Logger sLog = LoggerFactory.getLogger(CopyOrMove.class);
    private final AzureSession mSession;
    private final boolean mIsMove;
    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;

    public CopyOrMove(
        JobExecutor pJobExecutor,
        AzureSession pSession,
        String pSrcBucket,
        String pSrcKey,
        String pDstBucket,
        String pDstKey,
        boolean pIsMove) {
        super(pJobExecutor, null);
        mSession = pSession;
        mIsMove = pIsMove;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
    }

    @Override
    protected void executeImpl() throws IOException,
            StorageException {
        String log = mIsMove ? "move" : "copy";
        log += " from: " + mSrcBucket + ":" + mSrcKey + ", to: " + mDstBucket + ":" + mDstKey;
        if (sLog.isDebugEnabled()) {
            sLog.debug("Performing " + log);
        }
        SimpleCopyOrMove scom = new SimpleCopyOrMove(mSession, mSrcBucket, mSrcKey,
                mDstBucket, mDstKey, mIsMove);
        // The start and termination callbacks do nothing; only the finish and error callbacks
        // decide the action's result.
        scom.addJobListener(new JobListener<Void>() {
            @Override
            public void jobStarted(AsJob<Void> pJob) {
            }

            @Override
            public void jobFinished(AsJob<Void> pJob, boolean pCompleted) {
                if (pCompleted) {
                    CopyOrMove.this.actionCompleted();
                } else {
                    CopyOrMove.this.actionFailed("Copy or move did not complete.", pJob.getError());
                }
            }

            @Override
            public void jobError(AsJob<Void> pJob) {
                CopyOrMove.this.actionFailed("Copy or move failed.", pJob.getError());
            }

            @Override
            public void jobTerminated(AsJob<Void> pJob) {
            }
        });
        // Submission returns before the copy runs, so executeImpl itself never reports success or
        // failure.
        submitJob(scom);
    }
}
