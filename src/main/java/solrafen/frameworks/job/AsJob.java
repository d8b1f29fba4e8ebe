package solrafen.frameworks.job;

/**
 * A unit of work run by a {@link JobExecutor}, with a result, an error and listeners.
 */
public interface AsJob<T> extends Runnable {

    T getResult();

    /** @return The error that ended the job, null if none. */
    Throwable getError();

    /** @return true when the job finished with success. */
    boolean isCompleted();

    /** @return true when the job finished in any way: success, error or cancel. */
    boolean isFinished();

    boolean isCancelled();

    /** Cancels the job: aborts its current HTTP request, if any, and finishes it. */
    void cancel();

    void addJobListener(JobListener<T> pListener);

    /** Blocks until the job is finished. */
    void waitForFinish() throws InterruptedException;
}
