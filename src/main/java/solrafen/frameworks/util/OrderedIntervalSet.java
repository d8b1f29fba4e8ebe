package solrafen.frameworks.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A sorted set of disjoint intervals of longs, both ends inclusive. Adding an interval merges it
 * with those it overlaps or touches: [0, 3] plus [4, 7] gives [0, 7].
 */
public class OrderedIntervalSet {

    /** Interval start to interval end. */
    private final TreeMap<Long, Long> mIntervals = new TreeMap<Long, Long>();

    /**
     * @param pExpectedCount how many intervals are expected to be added (a hint only).
     */
    public OrderedIntervalSet(int pExpectedCount) {
    }

    public void add(long pStart, long pEnd) {
        long start = pStart, end = pEnd;
        Map.Entry<Long, Long> low = mIntervals.floorEntry(start);
        if (low != null && low.getValue() >= start - 1) {
            start = low.getKey();
            end = Math.max(end, low.getValue());
        }
        Map.Entry<Long, Long> next;
        while ((next = mIntervals.ceilingEntry(start)) != null && next.getKey() <= end + 1) {
            end = Math.max(end, next.getValue());
            mIntervals.remove(next.getKey());
        }
        mIntervals.put(start, end);
    }

    public boolean contains(long pValue) {
        Map.Entry<Long, Long> e = mIntervals.floorEntry(pValue);
        return e != null && e.getValue() >= pValue;
    }

    public int getIntervalCount() {
        return mIntervals.size();
    }

    /** @return the lowest value in the set, -1 when it is empty. */
    public long getMin() {
        return mIntervals.isEmpty() ? -1 : mIntervals.firstKey();
    }

    /** @return how many values the intervals cover. */
    public long getSize() {
        long result = 0;
        for (Map.Entry<Long, Long> e : mIntervals.entrySet()) {
            result += e.getValue() - e.getKey() + 1;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Long, Long> e : mIntervals.entrySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('-').append(e.getValue());
        }
        return sb.append(']').toString();
    }
}
