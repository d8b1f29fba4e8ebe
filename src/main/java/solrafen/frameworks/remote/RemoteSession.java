package solrafen.frameworks.remote;

/**
 * A session on a remote storage.
 */
public interface RemoteSession {

    /**
     * What a remote storage can do.
     */
    interface Capabilities {
        boolean supportMetadata();

        boolean hasMultipartUploadSupport();
    }
}
