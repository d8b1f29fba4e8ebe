package solrafen.frameworks.job;

import solrafen.frameworks.concurrent.ResumableException;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the jobs. {@link #run()} gives the running thread its own {@link HttpLocalContext},
 * then calls {@link #runImpl()}, again as long as the retry handler asks for it. A job that stops
 * with a {@link ResumableException} about itself is not finished: its executor runs it again.
 */
public abstract class BaseJob<T> implements AsJob<T> {
    private static final Logger sLog = LoggerFactory.getLogger(BaseJob.class);

    /**
     * Wraps a task so that it is called again while the retry handler asks for it. A task running
     * in a cancelled job is not retried. The last error is thrown as it is.
     */
    public static <V> Callable<V> asCallable(final Callable<V> pTask, final JobRetryHandler pRetryHandler) {
        return new Callable<V>() {
            @Override
            public V call() throws Exception {
                int execCount = 0;
                while (true) {
                    execCount++;
                    try {
                        return pTask.call();
                    } catch (Exception e) {
                        HttpLocalContext ctx = HttpThreadLocal.get();
                        boolean aborted = ctx != null && ctx.getJobHttpContext().isAborted();
                        if (aborted || pRetryHandler == null || !pRetryHandler.retryRequest(e, execCount)) {
                            throw e;
                        }
                    }
                }
            }
        };
    }

    /**
     * Errors that ended a job. A job that throws one again (a finalizer, the error of a part it
     * waited for) is not retried: that error has had its retries.
     */
    private static final Set<Throwable> sFinalErrors = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Throwable, Boolean>()));

    private final Object mLock = new Object();
    private final List<JobListener<T>> mListeners = new CopyOnWriteArrayList<JobListener<T>>();
    private volatile JobRetryHandler mRetryHandler;
    private volatile T mResult;
    private volatile Throwable mError;
    private volatile boolean mStarted;
    private volatile boolean mCompleted;
    private volatile boolean mCancelled;
    private volatile boolean mFinished;
    /** Context of the thread running the job, null when it is not running. */
    private HttpLocalContext mRunningContext;

    /** The work of the job. */
    protected abstract void runImpl() throws Throwable;

    /** Called once per run, before the first {@link #runImpl()}; errors are not retried. */
    protected void initializeJob() throws Exception {
    }

    public void setRetryHandler(JobRetryHandler pRetryHandler) {
        mRetryHandler = pRetryHandler;
    }

    protected void setResult(T pResult) {
        mResult = pResult;
    }

    @Override
    public T getResult() {
        return mResult;
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    @Override
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public boolean isFinished() {
        return mFinished;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void addJobListener(JobListener<T> pListener) {
        mListeners.add(pListener);
    }

    @Override
    public void waitForFinish() throws InterruptedException {
        synchronized (mLock) {
            while ( !mFinished) {
                mLock.wait();
            }
        }
    }

    /**
     * Marks the job cancelled, aborts the HTTP request of the thread running it and finishes it.
     * The running thread is not interrupted; it ends its run on its own, and that end is ignored.
     */
    @Override
    public void cancel() {
        HttpLocalContext ctx;
        synchronized (mLock) {
            if (mFinished) {
                return;
            }
            mCancelled = true;
            ctx = mRunningContext;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Cancelling " + this);
        }
        if (ctx != null) {
            ctx.abort();
        }
        finish(null);
    }

    /**
     * Runs the job unless it is already finished. Reruns after a {@link ResumableException} pass
     * here as well.
     */
    @Override
    public void run() {
        HttpLocalContext previous = HttpThreadLocal.get();
        HttpLocalContext ctx = new HttpLocalContext();
        boolean firstRun;
        synchronized (mLock) {
            if (mFinished) {
                return;
            }
            mRunningContext = ctx;
            firstRun = !mStarted;
            mStarted = true;
        }
        HttpThreadLocal.set(ctx);
        Throwable error = null;
        try {
            if (firstRun) {
                for (JobListener<T> l : mListeners) {
                    try {
                        l.jobStarted(this);
                    } catch (RuntimeException e) {
                        sLog.warn("Job listener failed on start of " + this, e);
                    }
                }
            }
            initializeJob();
            runWithRetry();
        } catch (ResumableException e) {
            if (e.getRunnable() == this) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("To be resumed: " + this + ": " + e.getMessage());
                }
                return;
            }
            error = e;
        } catch (Throwable t) {
            error = t;
        } finally {
            synchronized (mLock) {
                mRunningContext = null;
            }
            if (previous != null) {
                HttpThreadLocal.set(previous);
            } else {
                HttpThreadLocal.clear();
            }
        }
        if (error != null && !mCancelled && sLog.isDebugEnabled()) {
            sLog.debug(this + " failed", error);
        }
        finish(error);
    }

    private void runWithRetry() throws Throwable {
        int execCount = 0;
        while (true) {
            execCount++;
            try {
                runImpl();
                return;
            } catch (ResumableException e) {
                throw e;
            } catch (Throwable t) {
                JobRetryHandler handler = mRetryHandler;
                if (mCancelled || handler == null || sFinalErrors.contains(t) || !handler.retryRequest(t, execCount)) {
                    throw t;
                }
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Retrying " + this + " after " + t);
                }
            }
        }
    }

    /**
     * Sets the end state once (a later call does nothing), wakes the waiters, then tells the
     * listeners.
     */
    private void finish(Throwable pError) {
        boolean completed;
        synchronized (mLock) {
            if (mFinished) {
                return;
            }
            mError = mCancelled ? null : pError;
            if (mError != null) {
                sFinalErrors.add(mError);
            }
            mCompleted = !mCancelled && pError == null;
            completed = mCompleted;
            mFinished = true;
            mLock.notifyAll();
        }
        for (JobListener<T> l : mListeners) {
            try {
                if (mError != null) {
                    l.jobError(this);
                } else {
                    l.jobFinished(this, completed);
                }
                l.jobTerminated(this);
            } catch (RuntimeException e) {
                sLog.warn("Job listener failed on end of " + this, e);
            }
        }
    }
}
