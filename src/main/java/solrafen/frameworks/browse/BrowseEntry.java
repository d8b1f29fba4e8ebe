package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;

/**
 * One file, folder or container as ls and stat show it.
 */
public final class BrowseEntry {

    private final String mName;
    private final boolean mDirectory;
    private final long mLength;
    private final long mLastModified;
    private final int mPermissions;
    private final StatTimes mTimeStamps;

    public BrowseEntry(String pName, boolean pDirectory, long pLength, long pLastModified,
                       int pPermissions, StatTimes pTimeStamps) {
        mName = pName;
        mDirectory = pDirectory;
        mLength = pLength;
        mLastModified = pLastModified;
        mPermissions = pPermissions;
        mTimeStamps = pTimeStamps;
    }

    /** The last path element, without a trailing slash. */
    public String getName() {
        return mName;
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    /** 0 for directories. */
    public long getLength() {
        return mLength;
    }

    /** Milliseconds since the epoch, 0 when unknown. */
    public long getLastModified() {
        return mLastModified;
    }

    /** Mode bits, e.g. 0666. */
    public int getPermissions() {
        return mPermissions;
    }

    /** May be null. */
    public StatTimes getTimeStamps() {
        return mTimeStamps;
    }
}
