package solrafen.frameworks.transfer;

/**
 * Gathering of incoming chunks into parts of one size.
 */
public class GatheringUpload {
    private final GatheringPolicy mPolicy;
    private final long mPartSize;

    public GatheringUpload(GatheringPolicy pPolicy, long pPartSize) {
        mPolicy = pPolicy;
        mPartSize = pPartSize;
    }

    @Override
    public String toString() {
        return "GatheringUpload [" + mPolicy + ", part-size " + mPartSize + "]";
    }
}
