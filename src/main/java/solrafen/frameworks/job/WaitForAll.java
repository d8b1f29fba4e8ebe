package solrafen.frameworks.job;

/**
 * Waits for a set of jobs and reports the first error seen. With stop-on-error, the wait ends as
 * soon as one job has failed.
 */
public class WaitForAll {
    private final AsJob<?>[] mJobs;
    private final boolean mStopOnError;
    private final Object mLock = new Object();
    private volatile Throwable mError;

    public WaitForAll(AsJob<?>[] pJobs) {
        this(pJobs, false);
    }

    /**
     * @param pStopOnError true to stop waiting when one job fails.
     */
    public WaitForAll(AsJob<?>[] pJobs, boolean pStopOnError) {
        mJobs = pJobs;
        mStopOnError = pStopOnError;
        for (AsJob<?> job : mJobs) {
            listen(job);
        }
    }

    /**
     * Blocks until every job is finished, or until one has failed with stop-on-error. An interrupt
     * does not end the wait (a cancelled job finishes at once); the interrupt flag is set again on
     * return.
     */
    public void run() {
        boolean interrupted = false;
        synchronized (mLock) {
            while (true) {
                boolean allFinished = true;
                for (AsJob<?> job : mJobs) {
                    if ( !job.isFinished()) {
                        allFinished = false;
                    } else if (mError == null && job.getError() != null) {
                        mError = job.getError();
                    }
                }
                if (allFinished || mStopOnError && mError != null) {
                    break;
                }
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private <T> void listen(AsJob<T> pJob) {
        pJob.addJobListener(new JobListener<T>() {
            @Override
            public void jobStarted(AsJob<T> pStarted) {
            }

            @Override
            public void jobFinished(AsJob<T> pFinished, boolean pCompleted) {
            }

            @Override
            public void jobError(AsJob<T> pFailed) {
            }

            @Override
            public void jobTerminated(AsJob<T> pTerminated) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        });
    }

    /** @return true when every job finished with success. */
    public boolean hasCompleted() {
        for (AsJob<?> job : mJobs) {
            if ( !job.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    /** @return The first error seen by {@link #run()}, null if none. */
    public Throwable getError() {
        return mError;
    }

    /**
     * Raised by waiters when a job they waited for gave nothing.
     */
    public static class WaitForException extends Exception {
        private static final long serialVersionUID = 1L;

        public WaitForException(String pMessage) {
            super(pMessage);
        }
    }
}
