/*
 * Header of a single font. It holds the table count and the three binary-search fields derived
 * from it and written after the inherited fields.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

public class TrueTypeOffsetTable extends OffsetTable {

	public TrueTypeOffsetTable() {
		// version 0x00010000
		super(65536);
	}

	private TTFUShortValue mNumTables = new TTFUShortValue(0);
	private TTFUShortValue mSearchRange = new TTFUShortValue(0);
	private TTFUShortValue mEntrySelector = new TTFUShortValue(0);
	private TTFUShortValue mRangeShift = new TTFUShortValue(0);

	public int getNumTables() { return mNumTables.getValue(); }

	public TrueTypeOffsetTable setNumTables(int numTables) {
		if (numTables < 0) {
			throw new IllegalArgumentException("Number of tables is lesser than 0!");
		}
		mNumTables.setValue(numTables);
		{
			int tables, maxPower, exponent;
			// find the largest power of two not greater than numTables and its exponent
			for (tables = numTables, maxPower = 1, exponent = -1; 0 != tables; maxPower <<= 1, tables >>= 1, exponent++);
			maxPower >>= 1;
			// With 0 tables the loop never runs and exponent stays -1, so it is clamped to 0 and
			// all three fields become 0.
			if (exponent < 0) exponent = 0;
			// Shifting by 4 multiplies by the 16-byte directory entry size: 8 tables give 128, and
			// rangeShift for 10 tables is 160 - 128 = 32.
			mSearchRange.setValue(maxPower << 4);
			mEntrySelector.setValue(exponent);
			mRangeShift.setValue((numTables << 4) - mSearchRange.getValue());
		}
		return this;
	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return joinObjectArrays(
			super.doGetStreamFormat(),
			new LoadableObject[] {
				mNumTables,
				mSearchRange,
				mEntrySelector,
				mRangeShift,
			}
		);
	}
}
