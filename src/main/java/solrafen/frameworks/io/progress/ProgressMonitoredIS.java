/*
 * Passes reads, skips, mark and reset to the source stream while keeping the watcher's byte count
 * in step, and tells the watcher the transfer finished on the first close only.
 */
package solrafen.frameworks.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read from a stream to its {@link ISProgressWatcher}. A reset takes the count
 * back to the mark.
 */
public class ProgressMonitoredIS extends FilterInputStream {

    private final ISProgressWatcher mWatcher;
    private long mMarkedCount;
    private boolean mClosed;

    public ProgressMonitoredIS(InputStream pSource, ISProgressWatcher pWatcher) {
        super(pSource);
        mWatcher = pWatcher;
    }

    public ISProgressWatcher getWatcher() {
        return mWatcher;
    }

    public long getBytesTransferred() {
        return mWatcher.getBytesTransferred();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            mWatcher.transferred(1);
        }
        return b;
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
        int n = in.read(pBuffer, pOffset, pLength);
        // Neither an end of stream (-1) nor a 0-byte read adds to the count.
        if (n > 0) {
            mWatcher.transferred(n);
        }
        return n;
    }

    @Override
    public long skip(long pCount) throws IOException {
        long n = in.skip(pCount);
        // Counts the bytes the source actually skipped, not the number requested.
        mWatcher.transferred(n);
        return n;
    }

    @Override
    public synchronized void mark(int pReadLimit) {
        in.mark(pReadLimit);
        mMarkedCount = getBytesTransferred();
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // Adds a negative amount: marked at 100 and read to 250, the reset subtracts 150, so the
        // count is back at 100.
        mWatcher.transferred(mMarkedCount - getBytesTransferred());
    }

    @Override
    public void close() throws IOException {
        // Later closes still close the source but do not log the transfer again.
        if (!mClosed) {
            mClosed = true;
            mWatcher.finished();
        }
        in.close();
    }
}
