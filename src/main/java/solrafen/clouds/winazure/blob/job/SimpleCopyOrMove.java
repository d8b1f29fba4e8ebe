/*
 * Performs a single copy or move between two bucket/key locations as a transfer job with no result
 * value.
 */
package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.transfer.job.BaseTransferJob;

public class SimpleCopyOrMove extends BaseTransferJob<Void> {
    private final AzureSession mSession;
    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;
    private final boolean mIsMove;

    public SimpleCopyOrMove(
        AzureSession pSession,
        String pSrcBucket,
        String pSrcKey,
        String pDstBucket,
        String pDstKey,
        boolean pIsMove) {
        mSession = pSession;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
        mIsMove = pIsMove;
    }

    @Override
    protected void runImpl() throws Exception {
        // The move flag picks session.move over session.copy; both pass null as the last argument,
        // and any exception propagates out of runImpl.
        if (mIsMove) {
            mSession.move(mSrcBucket, mSrcKey, mDstBucket, mDstKey, null);
        } else {
            mSession.copy(mSrcBucket, mSrcKey, mDstBucket, mDstKey, null);
        }
    }

    /**
     * Always null, since the job only has a side effect.
     */
    @Override
    public Void getResult() {
        return null;
    }
}
