package solrafen.frameworks.io;

/**
 * What a storage knows about one remote file or directory.
 */
public interface FileInfo {

    boolean isDirectory();

    /** @return the length in bytes, -1 for a directory. */
    long getLength();

    /** @return the last modification, in milliseconds since the epoch. */
    long getLastModified();

    /** @return the stored time stamps, null if none. */
    StatTimes getStatTimes();

    class Default implements FileInfo {
        private final long mLastModified;
        private final long mLength;
        private StatTimes mStatTimes;

        /**
         * A directory: it has no length.
         */
        public Default(long pLastModified) {
            this(pLastModified, -1);
        }

        /**
         * A file, or a directory when pLength is negative.
         */
        public Default(long pLastModified, long pLength) {
            mLastModified = pLastModified;
            mLength = pLength;
        }

        public boolean isDirectory() {
            return mLength < 0;
        }

        public long getLength() {
            return mLength;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public StatTimes getStatTimes() {
            return mStatTimes;
        }

        public void setStatTimes(StatTimes pStatTimes) {
            mStatTimes = pStatTimes;
        }
    }
}
