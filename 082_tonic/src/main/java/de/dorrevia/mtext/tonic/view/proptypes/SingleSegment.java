package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;

/**
 * Segments that hold at most one segment, for a boundary made of a single line.
 */
public class SingleSegment<T extends ViewLineSegment> extends Segments<T> {
    private T mSegment;

    @Override
    public void add(T item) {
        if (mSegment != null) {
            throw new IndexOutOfBoundsException("SingleSegment holds one segment only");
        }
        mSegment = item;
    }

    @Override
    public int size() {
        return mSegment == null ? 0 : 1;
    }

    @Override
    public T get(int i) {
        if (i != 0 || mSegment == null) {
            throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + size());
        }
        return mSegment;
    }
}
