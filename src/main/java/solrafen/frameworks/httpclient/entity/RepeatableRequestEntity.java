package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.httpclient.HttpClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A request body of a known length read from an InputStream. When the stream supports mark/reset,
 * the entity is repeatable: each write after the first resets the stream to where the first
 * began.
 */
public class RepeatableRequestEntity extends AbstractHttpEntity {

    private final InputStream mStream;
    private final long mLength;
    private boolean mWritten;

    /**
     * @param pName the object name (may be null; not used).
     * @param pContentType may be null.
     * @param pConfig may be null (not used).
     */
    public RepeatableRequestEntity(String pName, InputStream pStream, String pContentType, long pLength,
            HttpClientConfig pConfig) {
        mStream = pStream;
        mLength = pLength;
        setContentType(pContentType);
    }

    public boolean isRepeatable() {
        return mStream.markSupported();
    }

    public long getContentLength() {
        return mLength;
    }

    public InputStream getContent() {
        return mStream;
    }

    public boolean isStreaming() {
        return !isRepeatable();
    }

    /**
     * Writes exactly the entity's length, or less if the stream ends first.
     */
    public synchronized void writeTo(OutputStream pOut) throws IOException {
        if (mWritten) {
            if (!isRepeatable()) {
                throw new IOException("Request body cannot be sent again");
            }
            mStream.reset();
        } else if (isRepeatable()) {
            mStream.mark((int) Math.min(mLength, Integer.MAX_VALUE));
        }
        mWritten = true;
        byte[] buffer = new byte[64 * 1024];
        long left = mLength;
        while (left > 0) {
            int n = mStream.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                break;
            }
            pOut.write(buffer, 0, n);
            left -= n;
        }
        pOut.flush();
    }
}
