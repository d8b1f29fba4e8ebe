package solrafen.frameworks.job;

/**
 * Told about the life of a job. A finished job calls exactly one of {@link #jobFinished} (success,
 * or cancel with pCompleted false) and {@link #jobError}, then {@link #jobTerminated}.
 */
public interface JobListener<T> {

    /** The job's first run starts. */
    void jobStarted(AsJob<T> pJob);

    /** The job succeeded (pCompleted true) or was cancelled (pCompleted false). */
    void jobFinished(AsJob<T> pJob, boolean pCompleted);

    /** The job ended with an error, see {@link AsJob#getError()}. */
    void jobError(AsJob<T> pJob);

    /** Last call for a job, whatever its end. */
    void jobTerminated(AsJob<T> pJob);
}
