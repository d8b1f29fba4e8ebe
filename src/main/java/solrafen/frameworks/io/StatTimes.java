package solrafen.frameworks.io;

/**
 * The time stamps of a file, in milliseconds since the epoch; null when unknown.
 */
public class StatTimes {

    private final Long mCreationTime;
    private final Long mModificationTime;
    private final Long mAccessTime;

    public StatTimes(Long pCreationTime, Long pModificationTime, Long pAccessTime) {
        mCreationTime = pCreationTime;
        mModificationTime = pModificationTime;
        mAccessTime = pAccessTime;
    }

    @Override
    public String toString() {
        return "ctime=" + mCreationTime + ", mtime=" + mModificationTime + ", atime=" + mAccessTime;
    }
}
