package solrafen.frameworks.transfer;

/**
 * How incoming chunks are gathered into upload parts.
 */
public enum GatheringPolicy {
    /** The part size is chosen from the chunk size and the storage limits. */
    AUTO,
    /** Parts have the configured part size, whatever the chunk size. */
    FIXED_SIZE
}
