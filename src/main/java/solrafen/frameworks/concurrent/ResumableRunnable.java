package solrafen.frameworks.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * A runnable that may stop with a {@link ResumableException} before it is done, to be run again
 * later through {@link #runResume()} instead of holding its thread while it waits.
 */
public interface ResumableRunnable extends Runnable {

    /**
     * @return The delay before {@link #runResume()} should be called, in the given unit.
     */
    long getRunResumeDelay(TimeUnit pUnit);

    /**
     * @return true once a run has stopped with a {@link ResumableException}.
     */
    boolean needRunResume();

    /** Runs again after a {@link ResumableException}. */
    void runResume();
}
