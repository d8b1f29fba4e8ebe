/*
 * Describes one uploaded block by its id, destination offset and byte size, and provides static
 * helpers over arrays of such parts. Parts are ordered by destination offset through both
 * compareTo and BY_OFFSET, and the sorted sets and sorting helpers rely on that order. withBlocks
 * turns the storage service's block list into parts, and getBlockIds returns their ids in offset
 * order. getIntervals merges the part ranges into an interval set that getTotalBytes measures,
 * optionally failing on gaps or overlaps. Several helpers sort the caller's array in place.
 */
package solrafen.clouds.winazure.blob.model;

import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.util.OrderedIntervalSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.IBlock;

public class AzurePart implements Comparable<AzurePart> {
    static final Logger sLog = LoggerFactory.getLogger(AzurePart.class);

    /** Sort array of parts from lowest offset to highest offset. */
    public static final Comparator<AzurePart> BY_OFFSET = new ByOffset();

    /** Is the given part in the section? */
    static boolean inSection(TransferSection pSection, AzurePart p) {
        if (pSection == null) throw new IllegalArgumentException("Null section not allowed.");
        if (p == null) return false;
        // A part counts only when it starts inside the section and its last byte falls before the
        // section end; with start 100 and length 50, a part at 140 of size 10 is inside, but one
        // of size 11 is not.
        return p.getDestOffset() >= pSection.getStartOffset() &&
            p.getDestOffset() < pSection.getStartOffset() + pSection.getLength()
            && p.getDestOffset() + p.getSize() <= pSection.getStartOffset() + pSection.getLength();
    }

    // props
    
    private String mId;
    /**
     * Byte position in the target object where this part's data begins.
     */
    private long mDestOffset;
    private long mSize;

    // ctors

    protected AzurePart() {}

    public AzurePart(String pId, long pDestOffset, long pSize) {
        setId(pId);
        setDestOffset(pDestOffset);
        setSize(pSize);
    }

    // get/set

    public String getId() {
        return mId;
    }

    public long getDestOffset() {
        return mDestOffset;
    }

    public long getSize() {
        return mSize;
    }

    private void setId(String pId) {
        mId = pId;
    }

    private void setDestOffset(long pDestOffset) {
        mDestOffset = pDestOffset;
    }

    private void setSize(long pSize) {
        mSize = pSize;
    }

    // Comparable

    @Override public int compareTo(AzurePart pOther) {
        // Equal offsets compare as 0, so a sorted set such as the one in AzurePartialFile keeps
        // only the first part added for a given offset.
        return mDestOffset < pOther.getDestOffset() ? -1 :
            (mDestOffset == pOther.getDestOffset() ? 0 : 1);
    }
    
    // Object
    
    @Override public String toString() {
        return "AzurePart - offset: " + mDestOffset + ", size: " + mSize + ", id: " + mId;
    }

    // Comparators

    static final class ByOffset implements Comparator<AzurePart> {
        @Override public int compare(AzurePart o1, AzurePart o2) {
            // Boxing lets Long.compareTo order the offsets the same way compareTo does.
            Long i1 = o1.getDestOffset();
            Long i2 = o2.getDestOffset();
            return i1.compareTo(i2);
        }
    }

    // static

    /** Get the list of block-ids for the given parts. */
    public static List<String> getBlockIds(AzurePart[] pParts) {
        // A null array yields null rather than an empty list.
        if (pParts == null) return null;
        // Sorting reorders the caller's array, so ids come out in destination-offset order; parts
        // at offsets 8, 0 and 4 give the ids of 0, 4 and 8.
        Arrays.sort(pParts, BY_OFFSET);
        if (sLog.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (AzurePart p : pParts) sb.append("[block-offset: ").append(p.getDestOffset()).append("],");
            sLog.trace("getBlockIds - got parts: " + pParts.length + ", dest-offsets: " + sb.toString());
        }
        List<String> result = new ArrayList<String>(pParts.length);
        for (AzurePart p : pParts) {
            result.add(p.getId());
        }
        return result;
    }

    /** Convert the list of Azure blocks to AzureParts. */
    public static AzurePart[] withBlocks(List<IBlock> pBlocks) {
        // A null block list yields an empty array.
        int len = pBlocks == null ? 0 : pBlocks.size();
        List<AzurePart> result = new ArrayList<AzurePart>(len);
        if (pBlocks != null) for (IBlock b : pBlocks) {
            // Each block name must be the decimal offset of its data, or parseLong throws
            // NumberFormatException; the part id is rebuilt from that offset rather than taken
            // from the block.
            long offset = Long.parseLong(b.getName());
            result.add(new AzurePart(AzureSession.generateBlockId(offset), offset, b.getSize()));
        }
        return result.toArray(new AzurePart[result.size()]);
    }

    /** Get interval of covered bytes of part set. */
    static OrderedIntervalSet getIntervals(AzurePart[] pParts, boolean pThrowIfMissOrOverlap) {
        // Returns null for null or empty input, which getTotalBytes maps to 0.
        if (pParts == null || pParts.length == 0) return null;
        Arrays.sort(pParts, BY_OFFSET);
        OrderedIntervalSet result = new OrderedIntervalSet(pParts.length);
        List<AzurePart> overlap = new ArrayList<AzurePart>();
        for (int i = 0; i < pParts.length; i++) {
            AzurePart p = pParts[i];
            // Intervals are inclusive: offset 0 with size 8 covers bytes 0 to 7.
            long start = p.getDestOffset(), end = p.getDestOffset() + p.getSize() - 1;
            // An overlap is noted only when the new part's first or last byte is already covered;
            // after sorting, a part at 4 of size 8 that follows one at 0 of size 8 is flagged,
            // because byte 4 lies in 0 to 7.
            if (result.contains(start) || result.contains(end)) { overlap.add(p); }
            result.add(start, end);
        }
        // More than one interval, or a first covered byte above 0, means bytes are absent at the
        // start or between parts.
        boolean missing = result.getIntervalCount() > 1 || result.getMin()  > 0;
        if (overlap.size() > 0 || missing) {
            String missingErr = "";
            if (missing) missingErr = "Found missing parts in [" + result.toString() + "]";
            String overlapErr = "";
            if (overlap.size() > 0) {
                overlapErr = missing ? " and overlapping parts " : "Overlapping parts ";
                overlapErr += overlap;
            }
            // Gaps and overlaps are always logged but throw only when the flag is set; otherwise
            // the set is returned as is.
            sLog.info(missingErr + overlapErr);
            if (pThrowIfMissOrOverlap) throw new IllegalStateException(missingErr + overlapErr);
        }
        return result;
    }

    /** Get number of bytes covered by the parts. */
    public static long getTotalBytes(AzurePart[] pParts, boolean pThrowIfMissOrOverlap) {
        OrderedIntervalSet ois = getIntervals(pParts, pThrowIfMissOrOverlap);
        return ois == null ? 0 : ois.getSize();
    }
}
