/*
 * Segments backed by a caller-supplied array of fixed capacity: add fills the next slot and size
 * counts filled slots. The array reference is stored as passed. The second constructor treats the
 * first size slots as already filled.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;

import java.util.Arrays;
import java.util.Objects;

public class MultiSegments<T extends ViewLineSegment> extends Segments<T> {
    private final T[] mSegments;
    private int mIndex;

    public MultiSegments(T[] segments) {
        mSegments = segments;
    }

    public MultiSegments(T[] segments, int size) {
        mSegments = segments;
        mIndex = size;
    }

    @Override
    public void add(T item) {
        // There is no capacity check: adding past the array length throws
        // ArrayIndexOutOfBoundsException.
        mSegments[mIndex++] = item;
    }

    @Override
    public int size() {
        return mIndex;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public T get(int index) {
        return mSegments[index];
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the whole array, slots beyond size included, matching equals, which also compares
        // whole arrays.
        result = prime * result + Arrays.hashCode(mSegments);
        result = prime * result + Objects.hash(mIndex);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MultiSegments other = (MultiSegments) obj;
        return mIndex == other.mIndex && Arrays.equals(mSegments, other.mSegments);
    }

    @Override
    public String toString() {
        int length = mIndex;
        if (length == 0){
            return "[]";
        }
        int index = 0;
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (T segment : mSegments) {
            sb.append(segment);
            // Stops after mIndex segments, so unfilled trailing slots are not printed.
            if(++index == length) break;
            sb.append(',').append(' ');
        }
        return sb.append(']').toString();
    }
}
