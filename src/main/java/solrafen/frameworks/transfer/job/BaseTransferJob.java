package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.BaseJob;

/**
 * Base of the jobs of a transfer: the start, the part writes and the finish. Each run first calls
 * {@link #initializeTransfer()}.
 */
public abstract class BaseTransferJob<T> extends BaseJob<T> {
    private final long mId;

    public BaseTransferJob() {
        this(0L);
    }

    /**
     * @param pId Id of the job in its transfer: -1 for the start, -2 for the finish, otherwise a
     *            part id.
     */
    public BaseTransferJob(long pId) {
        mId = pId;
    }

    @Override
    protected void initializeJob() throws Exception {
        initializeTransfer();
    }

    /** Prepares the run; nothing by default. */
    protected void initializeTransfer() throws Exception {
    }

    /** @return A short description for logs and messages. */
    protected String getDescription() {
        return getClass().getSimpleName() + " [" + mId + "]";
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
