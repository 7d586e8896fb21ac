/*
 * Keeps a growable list of character indices, each flagged as included in the caret or not. An
 * excluded index is stored with MARKER added, so one int carries both the index and the flag; get
 * and toString strip it, while sort, moveTo and addAll work on raw values. A cached string rides
 * along and is reset to null by most changes.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.Arrays;

public class CharIndices {
	/**
	 * Shared instance whose growth hook throws, so any call that needs more than its initial four
	 * slots fails with IllegalArgumentException.
	 */
	public static final CharIndices EMPTY = new CharIndices() {
		@Override
		protected void checkCanGrow() {
			throw new IllegalArgumentException("This instanceo of CharIndices is immutable");
		}
	};
	
	/**
	 * Values at or above this carry the excluded flag, so an index of 32000 or more added as
	 * included would read back as excluded.
	 */
	private final static int MARKER = 32_000;

	private int[] mIndices = new int[4];

	private int mLen = 0;
	
	private String mCachedValueIncludingInvisible;

	/**
	 * A null offset counts as zero. The offset is added to raw values, so flags survive: [3,
	 * 32005] with offset 10 appends 13 and 32015.
	 */
	public void addIndices(CharIndices newIndices, Integer viewOffset) {
		if (newIndices.isEmpty())
			return;

		int offset = viewOffset == null ? 0 : viewOffset;
		
		ensureSize(mLen + newIndices.mLen);
		
		for (int i = 0; i < newIndices.mLen; i++)
			mIndices[i+mLen] = newIndices.mIndices[i] + offset;
		
		mLen += newIndices.mLen;
		mCachedValueIncludingInvisible = null;
	}
	
	private void ensureSize(int requiredSize) {
		if (mIndices.length < requiredSize) {
			checkCanGrow();
			// Grows by at least four slots: length 4 needing 5 becomes 8, while needing 10 becomes
			// 10.
			mIndices = Arrays.copyOf(mIndices, Math.max(requiredSize, mIndices.length + 4));
		}
	}

	protected void checkCanGrow() {}

	/**
	 * @param offset if view is used, offset model to view
	 * @return correction for given offset, if the view is used and the result is removed from the given offset,
	 * or the actual view offset when server is used
	 */
	public int getViewOffsetCorrection(int offset, boolean fromView) {
		// Returns how many excluded entries were passed before the scan stops. An excluded entry's
		// position is its index, plus its rank among consecutive equal excluded indices, plus
		// twice the included entries seen so far; from the view the offset is raised by the count
		// so far. For one excluded entry at 5, offset 7 returns 1 and offset 3 returns 0.
		int counter = 0;
		int lastIndex = Integer.MIN_VALUE;
		int indexCounter = 0;
		int includedCounter = 0;
		for(int i=0; i<mLen; i++) {
			int idx = mIndices[i];
			if (idx >= MARKER) {
				idx -= MARKER;
				if (idx == lastIndex)
					indexCounter++;
				else {
					lastIndex = idx;
					indexCounter = 0;
				}
				if (fromView) {
					if (idx+indexCounter+2*includedCounter > offset+counter)
						return counter;
					counter++;
				}
				else {
					if (idx+indexCounter+2*includedCounter >= offset)
						return counter;
					counter++;
				}
			}
			else {
				includedCounter++;
				if (idx+includedCounter > offset)
					return counter;
			}
		}
		return counter;	
	}
	
	public void add(int index, boolean includeInCaret) {
		if (!includeInCaret)
			index += MARKER;
		addValue(index);	
	}
	
	public boolean isIncludeInCaret(int idx) {
		if (mIndices[idx] < MARKER)
			return true;
		else
			return false;
	}

	private void addValue(int index) {
		ensureSize(mLen+1);
		mIndices[mLen] = index;
		mLen++;
		mCachedValueIncludingInvisible = null;
	}
	
	public int size() {
		return mLen;
	}
	
	public int size(boolean includeInCaret) {
		int size = 0;
		for(int i=0; i<mLen; i++) {
			boolean include = mIndices[i] < MARKER;
			if (include == includeInCaret)
				size++;
		}
		return size;
	}

	/**
	 * index is a list position, not a character index; the tail shifts left by one.
	 */
	public void remove(int index) {
		int numMoved = mLen - index - 1;
		if (numMoved > 0)
			System.arraycopy(mIndices, index+1, mIndices, index, numMoved);

		mLen--;
		mCachedValueIncludingInvisible = null;
	}
	
	/**
	 * @return index without MARKER, if MARKER is set 
	 */
	public int get(int index) {
		int i = mIndices[index];
		return (i >= MARKER) ? (i-MARKER) : i;
	} 

	public void moveTo(int index, CharIndices target) {
		// set both, include in caret and not inlcude in caret
		target.addValue(mIndices[index]);
		remove(index);
	}

	/**
	 * Subtracts correction from the raw value, so the flag stays while the result is at least
	 * MARKER. A null correction throws NullPointerException on unboxing.
	 */
	public void moveTo(int index, CharIndices target, Integer correction) {
		// set both, include in caret and not inlcude in caret
		target.addValue(mIndices[index] - correction);
		remove(index);
	}

	/**
	 * Writes the raw value, so the caller adds MARKER itself to mark an entry excluded.
	 */
	public void replace(int idx, int value) {
		mIndices[idx] = value;
	}

	public boolean isEmpty() {
		if (mLen == 0)
			return true;
		else
			return false;
	}

	/**
	 * A raw sort puts every included entry before every excluded one: [32002, 5, 1] becomes [1, 5,
	 * 32002].
	 */
	public void sort() {
		Arrays.sort(mIndices, 0, mLen);
		mCachedValueIncludingInvisible = null;
	}
	
	public void addAll(CharIndices src) {
		ensureSize(mLen + src.mLen);
		for(int i=0; i < src.mLen; i++)
			mIndices[i+mLen] = src.mIndices[i];
		mLen += src.mLen;
		mCachedValueIncludingInvisible = null;
	}
	
	public static boolean isNotEmpty(CharIndices indices) {
		if (indices == null || indices.isEmpty())
			return false;
		else
			return true;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append('[');
		for(int i=0; i<mLen; i++) {
			if (i > 0)
				result.append(", ");
			result.append(get(i));
		}
		
		result.append(']');
		return result.toString();
	}

	/**
	 * Clears the list 
	 */
	public void clear() {
		mLen = 0;
		mCachedValueIncludingInvisible = null;
	}


	public String getCachedValueIncludingInvisible() {
		return mCachedValueIncludingInvisible;
	}

	
	public void setCachedValueIncludingInvisible(String cachedValueIncludingInvisible) {
		mCachedValueIncludingInvisible = cachedValueIncludingInvisible;
	} 
}
