package de.dorrevia.mtext.pclbox.internal.common;

import java.util.Arrays;

/**
 * Collects float values into an array that grows as needed.
 */
public final class FloatArrayBuilder {

	private float[] mValues = new float[16];
	private int mSize = 0;

	public void add(float value) {
		if (mSize == mValues.length) {
			mValues = Arrays.copyOf(mValues, mSize * 2);
		}
		mValues[mSize++] = value;
	}

	/**
	 * Returns a new array with the values added so far.
	 */
	public float[] toFloatArray() {
		return Arrays.copyOf(mValues, mSize);
	}
}
