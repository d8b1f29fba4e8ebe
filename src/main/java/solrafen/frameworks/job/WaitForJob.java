package solrafen.frameworks.job;

import java.util.concurrent.ExecutionException;

/**
 * Waits for one job and gives its result.
 */
public class WaitForJob<T> {
    private final AsJob<T> mJob;

    public WaitForJob(AsJob<T> pJob) {
        mJob = pJob;
    }

    /**
     * Blocks until the job is finished.
     * 
     * @return The job's result; null when it was cancelled.
     * @throws Exception The job's error (an error that is no Exception comes wrapped in an
     *             ExecutionException), or InterruptedException.
     */
    public T waitForResult() throws Exception {
        mJob.waitForFinish();
        Throwable error = mJob.getError();
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return mJob.getResult();
    }

    protected T getResult() {
        return mJob.getResult();
    }
}
