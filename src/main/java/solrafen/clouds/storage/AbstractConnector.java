package solrafen.clouds.storage;

import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.JobExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Base of the storage connectors: the executors their jobs run on, and stream monitoring.
 *
 * @param <O> the type of the storage's objects.
 * @param <E> the storage's own exception.
 */
public abstract class AbstractConnector<O, E extends Exception> implements Connector {

    private volatile JobExecutor mExecutor;
    private JobExecutor mBrowseExecutor;

    /**
     * Nothing to connect at this level.
     */
    public void connect() throws Exception {
    }

    /**
     * Shuts the browse executor down if one was created.
     *
     * @return true.
     */
    public boolean disconnect() {
        JobExecutor browse;
        synchronized (this) {
            browse = mBrowseExecutor;
            mBrowseExecutor = null;
        }
        if (browse != null) {
            browse.shutdown();
        }
        return true;
    }

    /**
     * @return the executor of the transfer jobs, null if none was set.
     */
    protected JobExecutor getExecutor() {
        return mExecutor;
    }

    public void setExecutor(JobExecutor pExecutor) {
        mExecutor = pExecutor;
    }

    /**
     * @return the executor of the browse jobs, created by {@link #createBrowseExecutor()} on the
     *         first call.
     */
    public synchronized JobExecutor getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }

    protected abstract JobExecutor createBrowseExecutor();

    /**
     * @return pIs if it is a ProgressMonitoredIS, its watcher then expecting pSize bytes; otherwise
     *         pIs wrapped in a new one.
     */
    protected InputStream prepareStreamMonitoring(InputStream pIs, long pSize) {
        if (pIs instanceof ProgressMonitoredIS) {
            ((ProgressMonitoredIS) pIs).getWatcher().setBytesToTransfer(pSize);
            return pIs;
        }
        return new ProgressMonitoredIS(pIs, new ISProgressWatcher(pSize, null));
    }

    public abstract O download(URI pUri, Long pOffset, Long pLength, OutputStream pOut) throws IOException, E;

    public abstract O download(String pBucket, String pKey, Long pOffset, Long pLength, OutputStream pOut)
            throws IOException, E;
}
