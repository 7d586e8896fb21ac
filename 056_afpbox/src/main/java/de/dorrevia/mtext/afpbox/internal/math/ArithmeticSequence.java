package de.dorrevia.mtext.afpbox.internal.math;

import java.util.AbstractList;

/**
 * Unmodifiable list of the integers first, first + difference, ... with the given number of
 * elements. The elements are computed, not stored.
 */
public final class ArithmeticSequence extends AbstractList<Integer> {
	private final int mFirst;
	private final int mDifference;
	private final int mSize;

	public ArithmeticSequence(int first, int difference, int size) {
		mFirst = first;
		mDifference = difference;
		mSize = size;
	}

	@Override
	public Integer get(int index) {
		if (index < 0 || index >= mSize) {
			throw new IndexOutOfBoundsException(String.format("Index %s, size %s", index, mSize));
		}
		return mFirst + index * mDifference;
	}

	@Override
	public int size() {
		return mSize;
	}
}
