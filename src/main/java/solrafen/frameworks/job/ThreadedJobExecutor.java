package solrafen.frameworks.job;

import solrafen.frameworks.concurrent.ResumableRunnable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs jobs on a pool of daemon threads named after the executor. A {@link ResumableRunnable} job
 * whose run ended unfinished, waiting to be resumed, is run again through
 * {@link ResumableRunnable#runResume()} after its resume delay.
 */
public class ThreadedJobExecutor implements JobExecutor {
    private static final Logger sLog = LoggerFactory.getLogger(ThreadedJobExecutor.class);

    private final String mName;
    private final ThreadPoolExecutor mPool;
    private ScheduledExecutorService mResumer;

    /**
     * @param pQueueCapacity Not used: callers pass -1, and the queue of waiting jobs has no limit.
     * @param pName Prefix of the thread names.
     * @param pMaxThreads Number of threads.
     */
    public ThreadedJobExecutor(int pQueueCapacity, String pName, int pMaxThreads) {
        mName = pName;
        mPool = new ThreadPoolExecutor(pMaxThreads, pMaxThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), namedThreads(pName));
        mPool.allowCoreThreadTimeOut(true);
    }

    private static ThreadFactory namedThreads(final String pName) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable pRunnable) {
                Thread t = new Thread(pRunnable, pName + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * @return A future done when the job is finished (after its resumed runs, if any); cancelling
     *         the future does not cancel the job.
     */
    @Override
    public Future<AsJob<?>> submit(final AsJob<?> pJob) {
        final CompletableFuture<AsJob<?>> future = new CompletableFuture<AsJob<?>>();
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                runJob(pJob, future, false);
            }
        });
        return future;
    }

    private void runJob(final AsJob<?> pJob, final CompletableFuture<AsJob<?>> pFuture, boolean pResume) {
        try {
            if (pResume) {
                ((ResumableRunnable) pJob).runResume();
            } else {
                pJob.run();
            }
        } catch (Throwable t) {
            sLog.warn("Job [" + pJob + "] failed in [" + mName + "]", t);
        }
        if ( !pJob.isFinished() && pJob instanceof ResumableRunnable && ((ResumableRunnable) pJob).needRunResume()) {
            scheduleResume(pJob, pFuture);
        } else {
            pFuture.complete(pJob);
        }
    }

    private synchronized void scheduleResume(final AsJob<?> pJob, final CompletableFuture<AsJob<?>> pFuture) {
        if (mPool.isShutdown()) {
            pJob.cancel();
            pFuture.complete(pJob);
            return;
        }
        if (mResumer == null) {
            mResumer = Executors.newSingleThreadScheduledExecutor(namedThreads(mName + "-resume"));
        }
        long delay = ((ResumableRunnable) pJob).getRunResumeDelay(TimeUnit.MILLISECONDS);
        if (sLog.isDebugEnabled()) {
            sLog.debug("Resuming [" + pJob + "] in [" + delay + "] ms");
        }
        mResumer.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    mPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            runJob(pJob, pFuture, true);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    pJob.cancel();
                    pFuture.complete(pJob);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops taking jobs. Jobs already submitted still run; one waiting to be resumed is cancelled.
     */
    @Override
    public synchronized void shutdown() {
        mPool.shutdown();
        if (mResumer != null) {
            mResumer.shutdown();
        }
    }

    @Override
    public String toString() {
        return "ThreadedJobExecutor [" + mName + "]";
    }
}
