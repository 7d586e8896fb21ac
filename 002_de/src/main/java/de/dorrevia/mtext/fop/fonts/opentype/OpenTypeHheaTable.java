/*
 * Reads and writes the 'hhea' table: a version followed by fixed horizontal layout fields, ending
 * with the count of full horizontal metric entries. The copy constructor duplicates each field
 * value, and getNumOfMetrics and setNumOfMetrics expose that count.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

public class OpenTypeHheaTable extends OpenTypeTableVersioned {

	public static final String TABLE_TAG = "hhea";
	private TTFFWordValue mAscender = new TTFFWordValue(0);
	private TTFFWordValue mDescender = new TTFFWordValue(0);
	private TTFFWordValue mLineGap = new TTFFWordValue(0);
	private TTFUFWordValue mAdvanceWidthMax = new TTFUFWordValue(0);
	private TTFFWordValue mMinLeftSideBearing = new TTFFWordValue(0);
	private TTFFWordValue mMinRightSideBearing = new TTFFWordValue(0);
	private TTFFWordValue mXMaxExtent = new TTFFWordValue(0);
	private TTFShortValue mCaretSlopeRise = new TTFShortValue(0);
	private TTFShortValue  mCaretSlopeRun = new TTFShortValue(0);
	private TTFShortValue mCaretOffset = new TTFShortValue(0);
	private TTFShortValue mReserved0 = new TTFShortValue(0);
	private TTFShortValue mReserved1 = new TTFShortValue(0);
	private TTFShortValue mReserved2 = new TTFShortValue(0);
	private TTFShortValue mReserved3 = new TTFShortValue(0);
	private TTFShortValue mMetricDataFormat = new TTFShortValue(0);
	private TTFUShortValue mNumberOfHMetrics = new TTFUShortValue(0);

	public OpenTypeHheaTable() {
		super(TABLE_TAG, new TTFLongValue(0x00010000));
	}

	/**
	 * Values are copied one by one into the value objects this object created for itself, so the
	 * copy shares no field objects with other. The version comes from this() rather than from
	 * other, and a null other fails with a NullPointerException.
	 */
	public OpenTypeHheaTable(OpenTypeHheaTable other) {
		this();

		mAscender.setValue(other.mAscender.getValue());
		mDescender.setValue(other.mDescender.getValue());
		mLineGap.setValue(other.mLineGap.getValue());
		mAdvanceWidthMax.setValue(other.mAdvanceWidthMax.getValue());
		mMinLeftSideBearing.setValue(other.mMinLeftSideBearing.getValue());
		mMinRightSideBearing.setValue(other.mMinRightSideBearing.getValue());
		mXMaxExtent.setValue(other.mXMaxExtent.getValue());
		mCaretSlopeRise.setValue(other.mCaretSlopeRise.getValue());
		mCaretSlopeRun.setValue(other.mCaretSlopeRun.getValue());
		mCaretOffset.setValue(other.mCaretOffset.getValue());
		mReserved0.setValue(other.mReserved0.getValue());
		mReserved1.setValue(other.mReserved1.getValue());
		mReserved2.setValue(other.mReserved2.getValue());
		mReserved3.setValue(other.mReserved3.getValue());
		mMetricDataFormat.setValue(other.mMetricDataFormat.getValue());
		mNumberOfHMetrics.setValue(other.mNumberOfHMetrics.getValue());
	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		// The fields follow the base's version in this order; the four reserved shorts keep their
		// places so that later fields are read at the right positions.
		return joinObjectArrays(super.doGetStreamFormat(), new LoadableObject[] {
				mAscender, mDescender, mLineGap, mAdvanceWidthMax, mMinLeftSideBearing,
				mMinRightSideBearing, mXMaxExtent, mCaretSlopeRise, mCaretSlopeRun, mCaretOffset,
				mReserved0, mReserved1, mReserved2, mReserved3, mMetricDataFormat,
				mNumberOfHMetrics
		});
	}

	public int getNumOfMetrics() {
		return mNumberOfHMetrics.getValue();
	}

	/**
	 * Sets the count of full metric entries and returns this for chaining.
	 */
	public OpenTypeHheaTable setNumOfMetrics(int count) {
		mNumberOfHMetrics.setValue(count);
		return this;
	}
}
