package solrafen.frameworks.io.progress;

import solrafen.frameworks.util.clock.Chrono;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the bytes of one stream transfer and logs its throughput (at debug) when it ends.
 */
public class ISProgressWatcher {

    private static final Logger sLog = LoggerFactory.getLogger(ISProgressWatcher.class);

    private final String mName;
    private final Chrono mChrono = new Chrono();
    private volatile long mBytesToTransfer;
    private volatile long mBytesTransferred;

    /**
     * @param pPerfLogName names the transfer in the log (may be null).
     */
    public ISProgressWatcher(long pBytesToTransfer, String pPerfLogName) {
        mBytesToTransfer = pBytesToTransfer;
        mName = pPerfLogName;
    }

    public void setBytesToTransfer(long pBytesToTransfer) {
        mBytesToTransfer = pBytesToTransfer;
    }

    public long getBytesTransferred() {
        return mBytesTransferred;
    }

    /**
     * @param pCount bytes read; negative when the stream went back.
     */
    void transferred(long pCount) {
        mBytesTransferred += pCount;
    }

    void finished() {
        if (sLog.isDebugEnabled()) {
            long millis = mChrono.elapsedMillis();
            sLog.debug("[" + mName + "] " + mBytesTransferred + " of " + mBytesToTransfer + " bytes in " + millis
                    + " ms (" + (millis > 0 ? mBytesTransferred / millis : mBytesTransferred) + " bytes/ms)");
        }
    }
}
