package de.dorrevia.mtext.tonic.responsive.resolve;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;

/**
 * Computed width and horizontal offset of one grid column, with its responsive value and the gap
 * that follows it.
 */
public class ColumnInfo {

	private final double mColumnWidth;

	private final double mStartXOffset;

	private final ResponsiveValue mValue;

	private final double mGap;

	public ColumnInfo(double columnWidth, double startXOffset, ResponsiveValue value, double gap) {
		mColumnWidth = columnWidth;
		mStartXOffset = startXOffset;
		mValue = value;
		mGap = gap;
	}

	public double getColumnWidth() {
		return mColumnWidth;
	}

	public double getStartXOffset() {
		return mStartXOffset;
	}

	public double getEndXOffset() {
		return mStartXOffset + mColumnWidth;
	}

	public ResponsiveValue getValue() {
		return mValue;
	}

	public double getGap() {
		return mGap;
	}

}
