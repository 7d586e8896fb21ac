/*
 * Fills a caller-supplied fixed array of segments in order, with mIndex counting the filled slots
 * that size reports.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;

import java.util.Arrays;
import java.util.Objects;

public class MultiSegments <T extends ViewLineSegment> extends Segments<T> {

	private final T[] mSegments;
	private int mIndex;

	public MultiSegments(T[] segments) {
		mSegments = segments;
	}
	
	/**
	 * The first index slots of the array count as already filled.
	 */
	public MultiSegments(T[] segments, int index) {
		mSegments = segments;
		mIndex = index;
	}

	@Override
	public void add(T segment) {
		// Throws ArrayIndexOutOfBoundsException once the array is full. The array is the caller's
		// own reference, so writes are visible to the caller.
		mSegments[mIndex++] = segment;
	}

	@Override
	public int size() {
		return mIndex;
	}

	@Override
	public boolean isEmpty() {
		if (size() == 0)
			return true;
		else
			return false;
	}

	@Override
	public T get(int i) {
		// Not checked against size, so slots past mIndex can be read.
		return mSegments[i];
	}

	@Override
	public int hashCode() {
		// Hash and equals cover the whole array, unfilled slots included, plus the fill count.
		final int prime = 31;
		int result = 1;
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
		MultiSegments<?> other = (MultiSegments<?>) obj;
		if (mIndex != other.mIndex)
			return false;
		if (!Arrays.equals(mSegments, other.mSegments))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints every slot of the array, unfilled ones as null, not just the first size entries.
		int len = mSegments.length;
		if (len == 0)
			return "[]";
		int i = 0;
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (T e : mSegments) {
			sb.append(e);
			if (++i == len) {
				break;
			}
			sb.append(',').append(' ');
		}
		return sb.append(']').toString();
	}
}
