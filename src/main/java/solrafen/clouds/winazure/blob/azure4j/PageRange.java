/*
 * Immutable IPageRange covering offset through offset + length - 1, printed as an HTTP byte-range
 * value; both setters throw.
 */
package solrafen.clouds.winazure.blob.azure4j;

import org.soyatec.windowsazure.blob.IPageRange;

public class PageRange implements IPageRange {
    private final long mOffset;
    private final long mLength;

    /**
     * A zero offset and a zero length are both accepted.
     */
    public PageRange(long pOffset, long pLength) {
        if (pOffset < 0) {
            throw new IllegalArgumentException("Offset must be positive or null, not: " + pOffset);
        }
        if (pLength < 0) {
            throw new IllegalArgumentException("Length must be positive or null, not: " + pLength);
        }
        mOffset = pOffset;
        mLength = pLength;
    }
    
    @Override
    public long getStartOffset() {
        return mOffset;
    }

    public void setStartOffset(long pStartOffset) {
        throw new IllegalStateException("Setting start offset is not allowed");
    }

    /**
     * The end is inclusive: offset 512 with length 512 gives 1023, and toString prints
     * "bytes=512-1023". A length of 0 gives the same end as a length of 1, so offset 0 with length
     * 0 prints "bytes=0-0".
     */
    @Override
    public long getEndOffset() {
        return mOffset + (mLength > 0 ? (mLength - 1) : 0);
    }

    public void setEndOffset(long pEndOffset) {
        throw new IllegalStateException("Setting end offset is not allowed");
    }

    public long length() {
        return mLength;
    }

    @Override
    public String toString() {
        return "bytes=" + mOffset + "-" + getEndOffset();        
    }
}
