package solrafen.frameworks.transfer;

/**
 * One section of a file uploaded in several sections, maybe by several processes. Section 0 (the
 * one starting at offset 0) sets the upload up; the others join it.
 */
public class TransferSection {
    private final long mStartOffset;
    private final long mLength;
    private final String mTransferUniqueId;

    /**
     * @param pTransferUniqueId Shared by all sections of one transfer.
     */
    public TransferSection(long pStartOffset, long pLength, String pTransferUniqueId) {
        mStartOffset = pStartOffset;
        mLength = pLength;
        mTransferUniqueId = pTransferUniqueId;
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public long getLength() {
        return mLength;
    }

    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    public boolean isFirst() {
        return mStartOffset == 0;
    }

    /**
     * @return The rank of the section's first part, or -1 when the section does not start on a
     *         part boundary. Example: start 8 MiB with 4 MiB parts gives 2.
     */
    public int getFirstPartRank(long pPartSize) {
        if (pPartSize <= 0 || mStartOffset % pPartSize != 0) {
            return -1;
        }
        return (int) (mStartOffset / pPartSize);
    }

    @Override
    public String toString() {
        return "TransferSection [start " + mStartOffset + ", length " + mLength + ", id " + mTransferUniqueId + "]";
    }

    /**
     * How long the other sections wait for section 0 to set the upload up.
     */
    public static class WaitForSectionZero {
        private final long mMaxToWait4Start;
        private final long mWait4StartDelay;

        /**
         * @param pMaxToWait4Start Total wait, in milliseconds.
         * @param pWait4StartDelay Delay between two checks, in milliseconds.
         */
        public WaitForSectionZero(long pMaxToWait4Start, long pWait4StartDelay) {
            mMaxToWait4Start = pMaxToWait4Start;
            mWait4StartDelay = pWait4StartDelay;
        }

        public long getMaxToWait4Start() {
            return mMaxToWait4Start;
        }

        /**
         * @param pElapsedMillis Time already spent waiting.
         * @return The delay before the next check, in milliseconds: the configured delay, cut to
         *         the wait time left (0 once it is over).
         */
        public long getWait4StartDelay(long pElapsedMillis) {
            return Math.max(0L, Math.min(mWait4StartDelay, mMaxToWait4Start - pElapsedMillis));
        }

        @Override
        public String toString() {
            return "WaitForSectionZero [max " + mMaxToWait4Start + " ms, delay " + mWait4StartDelay + " ms]";
        }
    }
}
