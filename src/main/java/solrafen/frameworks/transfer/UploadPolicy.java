package solrafen.frameworks.transfer;

/**
 * How a file is uploaded.
 */
public enum UploadPolicy {
    /** One put of the whole file. */
    SINGLE_PUT,
    /** Parts of the configured part size, then a finish. */
    MULTIPART,
    /** Parts whose size may vary, then a finish. */
    DYNAMIC
}
