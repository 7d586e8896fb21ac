/*
 * Holds the 'hmtx' table: a run of full horizontal metric entries followed by a run of bare left
 * side bearings. reallocate splits a table byte size into these two runs and must be called before
 * loading. get serves glyphs beyond the full entries by reusing the last advance width.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

public class OpenTypeHmtxTable extends OpenTypeTableArray<OpenTypeHorizontalMetrics> {

	public static final String TABLE_TAG = "hmtx";
	
	private short[] mNonHorizontalLeftSideBearings = new short[0];

	public OpenTypeHmtxTable() {
		super(TABLE_TAG);
	}

	/**
	 * Reallocate table to given number of horizontal entries.
	 * @param tableSize The table size of this 'hmtx' table.
	 * @param numHorizontalMetrics The number of horizontal metric entries.
	 */
	public void reallocate(long tableSize, int numHorizontalMetrics) {
		if (numHorizontalMetrics < 0 || tableSize < 0) {
			throw new IllegalArgumentException("Invalid 'hmtx' table size (" + tableSize
					+ ") or number of horizontal metrics (" + numHorizontalMetrics + ")");
		}
		// Each full entry takes 4 bytes and each bare bearing takes 2; for example, tableSize 100
		// with 20 entries leaves (100 - 80) / 2 = 10 bearings. A negative result or one too large
		// for an array is rejected, and an odd remaining byte is dropped by integer division.
		final long nonHorizontalCount = (tableSize - 4L * numHorizontalMetrics) / 2;
		if (nonHorizontalCount < 0 || nonHorizontalCount > Integer.MAX_VALUE - 8) {
			throw new IllegalArgumentException("Size of 'hmtx' table (" + tableSize
					+ ") does not agree with number of horizontal metrics (" + numHorizontalMetrics + ")");
		}
		setCount(numHorizontalMetrics);
		final int numNonHorizontalMetrics = (int) nonHorizontalCount;
		mNonHorizontalLeftSideBearings = new short[numNonHorizontalMetrics];
		invalidateSize();
	}

	@Override
	protected OpenTypeHorizontalMetrics createNewItem() {
		return new OpenTypeHorizontalMetrics();
	}

	@Override
	protected boolean uniformEntrySize() {
		return true;
	}

	@Override
	protected LoadableObject doLoad(TTFFileReader in) throws IOException {
		// The base reads the full entries first, then the bearings follow as signed shorts, in the
		// number fixed by reallocate.
		super.doLoad(in);
		for (int i = 0; i < mNonHorizontalLeftSideBearings.length; ++i) {
			mNonHorizontalLeftSideBearings[i] = in.readShort();
		}
		return this;
	}

	@Override
	protected LoadableObject doLoad(TTFFileReader in, int offset) throws IOException {
		// Loading must go through doLoad(TTFFileReader), since this path always throws.
		throw new IllegalStateException("This method should never be called!");
	}

	@Override
	protected void doSave(TTFFileWriter out) throws IOException {
		super.doSave(out);
		for (int i = 0; i < mNonHorizontalLeftSideBearings.length; ++i) {
			out.writeShort(mNonHorizontalLeftSideBearings[i]);
		}
	}

	@Override
	protected int doGetSize() {
		// Adds two bytes for each trailing bearing on top of the full entries.
		return super.doGetSize() + 2 * mNonHorizontalLeftSideBearings.length;
	}

	@Override
	public OpenTypeHorizontalMetrics get(int idx) {
		// Example with 20 full entries and 10 bearings: index 5 returns entry 5; index 25 returns
		// a new object with entry 19's advance width and bearing 5; index 40 is clamped to bearing
		// 9. With no bearings, any index past the entries returns the last entry itself.
		final int count = getCount();
		
		if (idx < count) {
			// Normal case. advance_width is unique for each glyph
			return super.get(idx);
		} else if (mNonHorizontalLeftSideBearings.length > 0) {
			// Optimized case, only left_side_bearing is unique for each glyph
			int advanceWidth = super.get(count - 1).getAdvanceWidth();
			int lsbIndex = Math.min(mNonHorizontalLeftSideBearings.length - 1, idx - count);
			int leftSideBearing = mNonHorizontalLeftSideBearings[lsbIndex];
			return new OpenTypeHorizontalMetrics().setAdvanceWidth(advanceWidth).setLeftSideBearing(leftSideBearing);
		} else {
			// last advanceWidth
			return super.get(count - 1);
		}
	}
}
