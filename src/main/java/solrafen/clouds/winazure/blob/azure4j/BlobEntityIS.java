/*
 * Wraps an input stream of known length as a BlobStream whose only working role is to produce a
 * RepeatableRequestEntity. AsBlobStorageRest uses that entity for block and page uploads. Reading,
 * writing, seeking and getBytes all throw UnsupportedOperationException, and the position always
 * reports 0.
 */
package solrafen.clouds.winazure.blob.azure4j;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.entity.RepeatableRequestEntity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.soyatec.windowsazure.blob.io.BlobStream;

/**
 * Blob stream backed by an input stream, used to create a repeatable HTTP entity for blob uploads.
 */
public class BlobEntityIS implements BlobStream {

    /**
     * Owned by this object once passed in: close closes it, and every entity created reads from
     * this same stream.
     */
    private final InputStream mStream;
    private final long mLength;
    private final String mName;
    private final String mContentType;
    private final HttpClientConfig mProps;

    /**
     * Rejects a null stream or a negative length, while a zero length is accepted. The name,
     * content type and config are stored without checks.
     */
    public BlobEntityIS(InputStream pStream, long pLength,
            String pName, String pContentType, HttpClientConfig pProps) {
                if (pStream == null) {
                    throw new IllegalArgumentException("Null input stream not allowed.");
                }
                if (pLength < 0) {
                    throw new IllegalArgumentException("Stream length must be >= 0.");
                }
                mStream = pStream;
                mLength = pLength;
                mName = pName;
                mContentType = pContentType;
                mProps = pProps;
    }

    /**
     * Each call wraps the same stream and length in a new entity; repeated sending relies on
     * RepeatableRequestEntity, not on this class.
     */
    protected HttpEntity createHttpEntity() {
        return new RepeatableRequestEntity(mName, mStream, mContentType, mLength, mProps);
    }

    /**
     * Returns false, which matches setPosition always throwing.
     */
    public boolean canSeek() {
        return false;
    }

    public long length() {
        return mLength;
    }

    public void close() throws IOException {
        mStream.close();
    }

    public long getPosition() throws IOException {
        return 0;
    }

    public void setPosition(long pPosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates to the three-argument read, so it throws UnsupportedOperationException as well.
     */
    public int read(byte[] pBuffer) throws IOException {
        return read(pBuffer, 0, pBuffer.length);
    }

    public int read(byte[] pBuffer, int pOffset, int pLen) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] pBuffer, int pOffset, int pLen) throws IOException {
        throw new UnsupportedOperationException();
    }

    public byte[] getBytes() throws IOException {
        throw new UnsupportedOperationException();
    }
}
