/*
 * Immutable inclusive bounds on adapter positions for a dragged item; the drag manager reads both
 * ends before swapping it with a neighbour.
 */
package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

/**
 * Inclusive range of adapter positions a dragged item may be moved within.
 */
public class ItemDraggableRange {
    private final int mStart;
    private final int mEnd;

    public ItemDraggableRange(int start, int end) {
        // Equal ends are allowed and give a one-position range.
        if (start > end) {
            throw new IllegalArgumentException("end position (= " + end + ") is smaller than start position (=" + start + ")");
        }
        mStart = start;
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public boolean checkInRange(int position) {
        // Both ends count: a range of 2 to 5 accepts 5 but rejects 6.
        return position >= mStart && position <= mEnd;
    }

    @Override
    public String toString() {
        return "ItemDraggableRange{mStart=" + mStart + ", mEnd=" + mEnd + '}';
    }
}
