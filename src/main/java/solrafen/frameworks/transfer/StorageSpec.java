package solrafen.frameworks.transfer;

/**
 * Upload limits of a storage.
 */
public interface StorageSpec {

    boolean hasMultipartSupport();

    /** @return true when parts of one upload may have different sizes. */
    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    /** @return The largest single put. */
    long getMaximumPutSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
