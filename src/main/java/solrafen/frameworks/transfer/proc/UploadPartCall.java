package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadResume;

import java.io.InputStream;

/**
 * Upload of one part of a multipart upload. The bytes come from the stream that the upload
 * strategy sets with {@link #setStream(InputStream)} before the call runs.
 *
 * @param <R> Type of the storage's object.
 * @param <E> Type of the storage's errors.
 */
public abstract class UploadPartCall<R, E extends Exception> {
    private final Connector mConnector;
    private final ErrorTranslator mTranslator;
    private final UploadResume<?> mUpload;
    private final int mPartIndex;
    private final long mSize;
    private volatile InputStream mStream;

    public UploadPartCall(Connector pConnector, ErrorTranslator pTranslator, UploadResume<?> pUpload, int pPartIndex,
            long pSize) {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mUpload = pUpload;
        mPartIndex = pPartIndex;
        mSize = pSize;
    }

    protected Connector getConnector() {
        return mConnector;
    }

    /** @return The started upload the part belongs to. */
    protected UploadResume<?> getUpload() {
        return mUpload;
    }

    protected int getPartIndex() {
        return mPartIndex;
    }

    /** @return The number of bytes of the part. */
    protected long getSize() {
        return mSize;
    }

    /** @return The bytes of the part. */
    protected InputStream getStream() {
        return mStream;
    }

    /** Sets the bytes of the part; called by the upload strategy before the call runs. */
    public void setStream(InputStream pStream) {
        mStream = pStream;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mSize + " bytes]";
    }
}
