package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Upload settings, keys solrafen.transfer.*. Sizes are in bytes, durations in milliseconds.
 */
public class TransferConfig extends BaseConfig {

    // No field initializers: the super constructor already set them through initFrom.
    private long mSinglePutMaximumSize;
    private long mUploadPartSize;
    private GatheringPolicy mGatheringPolicy;
    private int mMissingPartCountToWait;
    private long mMissingPartCountWait;
    private long mMaxToWait4Start;
    private long mWait4StartDelay;

    public TransferConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        mSinglePutMaximumSize = pProps.getLongProperty("solrafen.transfer.single-put.max-size", 32L * 1024 * 1024);
        mUploadPartSize = pProps.getLongProperty("solrafen.transfer.upload.part-size", 4L * 1024 * 1024);
        mGatheringPolicy = GatheringPolicy.valueOf(pProps.getStringProperty("solrafen.transfer.gathering.policy", "AUTO"));
        mMissingPartCountToWait = pProps.getIntProperty("solrafen.transfer.missing-parts.count-to-wait", 3);
        mMissingPartCountWait = pProps.getLongProperty("solrafen.transfer.missing-parts.wait", 2000L);
        mMaxToWait4Start = pProps.getLongProperty("solrafen.transfer.section-zero.max-wait", 60000L);
        mWait4StartDelay = pProps.getLongProperty("solrafen.transfer.section-zero.wait-delay", 2000L);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        // Keys missing from pProps keep their current value.
        mSinglePutMaximumSize = pProps.getLongProperty("solrafen.transfer.single-put.max-size", mSinglePutMaximumSize);
        mUploadPartSize = pProps.getLongProperty("solrafen.transfer.upload.part-size", mUploadPartSize);
        mGatheringPolicy = GatheringPolicy.valueOf(pProps.getStringProperty("solrafen.transfer.gathering.policy",
                mGatheringPolicy.name()));
        mMissingPartCountToWait = pProps.getIntProperty("solrafen.transfer.missing-parts.count-to-wait",
                mMissingPartCountToWait);
        mMissingPartCountWait = pProps.getLongProperty("solrafen.transfer.missing-parts.wait", mMissingPartCountWait);
        mMaxToWait4Start = pProps.getLongProperty("solrafen.transfer.section-zero.max-wait", mMaxToWait4Start);
        mWait4StartDelay = pProps.getLongProperty("solrafen.transfer.section-zero.wait-delay", mWait4StartDelay);
    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        pProps.setProperty("solrafen.transfer.single-put.max-size", String.valueOf(mSinglePutMaximumSize));
        pProps.setProperty("solrafen.transfer.upload.part-size", String.valueOf(mUploadPartSize));
        pProps.setProperty("solrafen.transfer.gathering.policy", mGatheringPolicy.name());
        pProps.setProperty("solrafen.transfer.missing-parts.count-to-wait", String.valueOf(mMissingPartCountToWait));
        pProps.setProperty("solrafen.transfer.missing-parts.wait", String.valueOf(mMissingPartCountWait));
        pProps.setProperty("solrafen.transfer.section-zero.max-wait", String.valueOf(mMaxToWait4Start));
        pProps.setProperty("solrafen.transfer.section-zero.wait-delay", String.valueOf(mWait4StartDelay));
    }

    @Override
    public TransferConfig clone() {
        // Every field is a primitive, an enum or immutable, so the shallow copy is enough.
        return (TransferConfig) super.clone();
    }

    /** @return The largest file uploaded with a single put. */
    public long getSinglePutMaximumSize() {
        return mSinglePutMaximumSize;
    }

    public void setSinglePutMaximumSize(long pSinglePutMaximumSize) {
        mSinglePutMaximumSize = pSinglePutMaximumSize;
    }

    public long getUploadPartSize() {
        return mUploadPartSize;
    }

    public GatheringPolicy getGatheringPolicy() {
        return mGatheringPolicy;
    }

    public void setGatheringPolicy(GatheringPolicy pGatheringPolicy) {
        mGatheringPolicy = pGatheringPolicy;
    }

    /** @return The finish waits for missing parts only when fewer than this are missing. */
    public int getMissingPartCountToWait() {
        return mMissingPartCountToWait;
    }

    /** @return The wait before the finish checks the missing parts again. */
    public long getMissingPartCountWait() {
        return mMissingPartCountWait;
    }

    /** @return How long the other sections wait for section 0. */
    public TransferSection.WaitForSectionZero getWaitForParallelTransfer() {
        return new TransferSection.WaitForSectionZero(mMaxToWait4Start, mWait4StartDelay);
    }
}
