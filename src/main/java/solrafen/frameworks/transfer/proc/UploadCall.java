package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;

import java.io.InputStream;

/**
 * What a write call of an upload holds: its storage session, its size and its bytes, which come
 * from the stream that the upload strategy sets with {@link #setStream(InputStream)} before the
 * call runs.
 */
public abstract class UploadCall {
    private final Connector mConnector;
    private final long mSize;
    private volatile InputStream mStream;

    protected UploadCall(Connector pConnector, long pSize) {
        mConnector = pConnector;
        mSize = pSize;
    }

    protected Connector getConnector() {
        return mConnector;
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
}
