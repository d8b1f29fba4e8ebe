package solrafen.frameworks.browse.job;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;

import java.util.concurrent.CountDownLatch;

/**
 * Base of the browse actions: executeImpl submits the action's jobs (submitJob), which end the
 * action by calling actionCompleted or actionFailed, typically from a job listener. execute waits
 * for that end.
 */
public abstract class AbstractBrowseAction<T> implements BrowseAction<T> {

    private final JobExecutor mExecutor;
    private final T mResult;
    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile String mFailure;
    private volatile Throwable mError;

    /**
     * @param pExecutor runs the submitted jobs
     * @param pResult what execute returns once the action has completed (null for none)
     */
    protected AbstractBrowseAction(JobExecutor pExecutor, T pResult) {
        mExecutor = pExecutor;
        mResult = pResult;
    }

    /**
     * Throws the error of a failed action as it is when it is an Exception, else a BrowseException
     * with the failure message.
     */
    @Override
    public T execute() throws Exception {
        executeImpl();
        mDone.await();
        if (mFailure != null) {
            if (mError instanceof Exception) {
                throw (Exception) mError;
            }
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, mFailure, mError);
        }
        return mResult;
    }

    /** Submits the action's jobs; must not wait for them. */
    protected abstract void executeImpl() throws Exception;

    protected void submitJob(AsJob<?> pJob) {
        mExecutor.submit(pJob);
    }

    protected void actionCompleted() {
        mDone.countDown();
    }

    /** Only the first failure is kept. */
    protected void actionFailed(String pMessage, Throwable pError) {
        synchronized (this) {
            if (mFailure == null) {
                mError = pError;
                mFailure = pMessage;
            }
        }
        mDone.countDown();
    }
}
