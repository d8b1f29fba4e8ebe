package solrafen.frameworks.io;

import java.net.URI;

/**
 * A file of a remote storage, by its URI.
 */
public class RemoteFile {

    private final URI mURI;

    public RemoteFile(URI pURI) {
        mURI = pURI;
    }

    public URI getURI() {
        return mURI;
    }

    @Override
    public String toString() {
        return String.valueOf(mURI);
    }
}
