package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;
import java.net.URI;

/**
 * Upload of a whole file in one put. The bytes come from the stream that the upload strategy sets
 * with {@link #setStream(InputStream)} before the call runs.
 *
 * @param <R> Type of the storage's object.
 * @param <E> Type of the storage's errors.
 */
public abstract class UploadFileCall<R, E extends Exception> {
    private final Connector mConnector;
    private final ErrorTranslator mTranslator;
    private final URI mUri;
    private final long mSize;
    private volatile InputStream mStream;

    public UploadFileCall(Connector pConnector, ErrorTranslator pTranslator, URI pDestURI, long pSize) {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUri = pDestURI;
        mSize = pSize;
    }

    protected Connector getConnector() {
        return mConnector;
    }

    /** @return The destination. */
    protected URI getUri() {
        return mUri;
    }

    /** @return The number of bytes to upload. */
    protected long getSize() {
        return mSize;
    }

    /** @return The bytes to upload. */
    protected InputStream getStream() {
        return mStream;
    }

    /** Sets the bytes to upload; called by the upload strategy before the call runs. */
    public void setStream(InputStream pStream) {
        mStream = pStream;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mUri + ", " + mSize + " bytes]";
    }
}
