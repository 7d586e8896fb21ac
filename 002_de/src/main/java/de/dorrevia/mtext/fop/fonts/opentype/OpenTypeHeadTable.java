/*
 * Reads and writes the 'head' table: a version, then a fixed series of header fields in the order
 * given by doGetStreamFormat. After loading, the magic number is compared with its expected
 * constant. updateChecksum can recompute the checksum adjustment from an object that covers the
 * whole font.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

public class OpenTypeHeadTable extends OpenTypeTableVersioned {

	public static final String TABLE_TAG = "head";
	private static final int CHECKSUM_BASE = 0xB1B0AFBA;
	private TTFLongValue mRevision = new TTFLongValue(0); 
	private TTFLongValue mCheckSumAdjustment = new TTFLongValue(0); 
	private static final int MAGIC_NUMBER = 0x5F0F3CF5; 
	private TTFLongValue mMagicNumber = new TTFLongValue(MAGIC_NUMBER);
	private TTFUShortValue mFlags = new TTFUShortValue(0);
	private TTFUShortValue mUnitsPerEm = new TTFUShortValue(0);
	private TTFLongDateTimeValue mCreated = new TTFLongDateTimeValue(0); 
	private TTFLongDateTimeValue mModified = new TTFLongDateTimeValue(0); 
	private TTFShortValue mMinX = new TTFShortValue(0);
	private TTFShortValue mMinY = new TTFShortValue(0);
	private TTFShortValue mMaxX = new TTFShortValue(0);
	private TTFShortValue mMaxY = new TTFShortValue(0);
	private TTFUShortValue mMacStyle = new TTFUShortValue(0);
	private TTFUShortValue mLowestRecPPEM = new TTFUShortValue(0);
	private TTFShortValue mFontDirectionHint = new TTFShortValue(0);
	private TTFShortValue mIndexToLocFormat = new TTFShortValue(0);
	private TTFShortValue mGlyphDataFormat = new TTFShortValue(0);

	public OpenTypeHeadTable() {
		// The version value goes to the versioned base, whose stream format is placed before the
		// fields listed here.
		super(TABLE_TAG, new TTFLongValue(0x00010000));
	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return joinObjectArrays(super.doGetStreamFormat(), new LoadableObject[] {
				mRevision, mCheckSumAdjustment, mMagicNumber, mFlags, mUnitsPerEm,
				mCreated, mModified, mMinX, mMinY, mMaxX, mMaxY, mMacStyle,
				mLowestRecPPEM,	mFontDirectionHint, mIndexToLocFormat, mGlyphDataFormat
		});
	}

	@Override
	protected void onLoad(TTFFileReader in) throws IOException {
		// The base load runs first so that the magic number field holds the value read; a mismatch
		// is passed to handleInvalidValue together with the expected value.
		super.onLoad(in);
		if (mMagicNumber.getValue() != MAGIC_NUMBER) {
			handleInvalidValue("magic number", mMagicNumber, MAGIC_NUMBER);
		}
	}

	public int getUPEM() {
		return mUnitsPerEm.getValue();
	}

	public int getMinX() {
		return mMinX.getValue();
	}

	public int getMinY() {
		return mMinY.getValue();
	}
	
	public int getMaxX() {
		return mMaxX.getValue();
	}
	
	public int getMaxY() {
		return mMaxY.getValue();
	}

	public int getIndexToLocFormat() {
		return mIndexToLocFormat.getValue();
	}

	/**
	 * The adjustment is zeroed first so that its old value does not enter the checksum of total;
	 * it is then set to CHECKSUM_BASE minus that checksum. With updateAdjustment false, the
	 * checksum is computed but nothing is stored. Returns this for chaining.
	 */
	public OpenTypeHeadTable updateChecksum(OpenTypeFontObject total, boolean updateAdjustment) {
		if (updateAdjustment) {
			mCheckSumAdjustment.setValue(0);
		}
		
		int checksum = doGetChecksum(total);
		
		if (updateAdjustment) {
			mCheckSumAdjustment.setValue(CHECKSUM_BASE - checksum);
		}
		
		return this;
	}
}
