/*
 * Appends a fixed count of zero bytes after its source stream ends, and saves that count at each
 * mark so a reset replays the padding as well as the source data.
 */
package solrafen.frameworks.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the source stream, then as many zero bytes as the padding count, then ends. Supports
 * mark/reset when the source does.
 */
public class PaddingInputStream extends FilterInputStream {

    private int mPaddingLeft;
    private int mMarkedPaddingLeft;

    public PaddingInputStream(InputStream pSource, int pPaddingByteCount) {
        super(pSource);
        mPaddingLeft = pPaddingByteCount;
    }

    @Override
    public int read() throws IOException {
        // Goes through the array read so that a single-byte read also gets padding once the source
        // is exhausted.
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
        if (pLength == 0) {
            return 0;
        }
        int n = in.read(pBuffer, pOffset, pLength);
        if (n >= 0) {
            return n;
        }
        if (mPaddingLeft <= 0) {
            return -1;
        }
        // With 5 padding bytes left and a 3-byte request, 3 zeros are written and 2 remain for the
        // next read.
        n = Math.min(pLength, mPaddingLeft);
        Arrays.fill(pBuffer, pOffset, pOffset + n, (byte) 0);
        mPaddingLeft -= n;
        return n;
    }

    @Override
    public synchronized void mark(int pReadLimit) {
        in.mark(pReadLimit);
        mMarkedPaddingLeft = mPaddingLeft;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        mPaddingLeft = mMarkedPaddingLeft;
    }
}
