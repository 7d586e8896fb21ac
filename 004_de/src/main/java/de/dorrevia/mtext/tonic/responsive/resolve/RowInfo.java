package de.dorrevia.mtext.tonic.responsive.resolve;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;

/**
 * Computed height and vertical offset of one grid row, with its responsive value and the gap
 * that follows it.
 */
public class RowInfo {

	private final double mRowHeight;

	private final double mStartYOffset;

	private final ResponsiveValue mValue;

	private final double mGap;

	public RowInfo(double rowHeight, double startYOffset, ResponsiveValue value, double gap) {
		mRowHeight = rowHeight;
		mStartYOffset = startYOffset;
		mValue = value;
		mGap = gap;
	}

	public double getRowHeight() {
		return mRowHeight;
	}

	public double getStartYOffset() {
		return mStartYOffset;
	}

	public double getEndYOffset() {
		return mStartYOffset + mRowHeight;
	}

	public ResponsiveValue getValue() {
		return mValue;
	}

	public double getGap() {
		return mGap;
	}

}
