/*
 * Holds the glyph records of the 'glyf' table and cuts them into entries using offsets from a loca
 * table, which must be set before loading. Each glyph's load length is the gap between consecutive
 * offsets.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import java.io.IOException;

public class OpenTypeGlyfTable extends OpenTypeTableArray<OpenTypeGlyfData> {

	public static final String TABLE_TAG = "glyf";

	public OpenTypeGlyfTable() {
		super(TABLE_TAG);
	}

	protected OpenTypeGlyfData createNewItem() {
		return new OpenTypeGlyfData();
	}

	private OpenTypeLocaTable mLoca = null;

	public void setLocaTable(OpenTypeLocaTable loca) {
		mLoca = loca;
	}

	/**
	 * Loca must hold exactly one more offset than there are glyphs. prevOffset starts at 0 rather
	 * than at loca offset 0; for example, offsets 0, 40, 40, 100 give lengths 40, 0 and 60, the
	 * middle one an empty glyph.
	 */
	protected OpenTypeGlyfTable doLoad(TTFFileReader in) throws IOException {
		if (null == mLoca) {
			throw new OpenTypeIOException("setLocaTable() must be called before load!");
		}
		if (mLoca.getCount() != mTableItems.length + 1) {
			throw new OpenTypeIOException("Sizes of the LOCA table (" + mLoca.getCount()
					+ ") and GLYF table (" + (mTableItems.length + 1) + ") do not agree!");
		}

		long prevOffset = 0;
		for (int i = 0, j = i + 1; i < mTableItems.length; ++i, ++j) {
			long offset = mLoca.getOffset(j);
			OpenTypeGlyfData glyf = createNewItem();
			glyf.setLoadLength(offset - prevOffset);
			mTableItems[i] = glyf.load(in);
			prevOffset = offset;
		}
		invalidateSize();

		return this;
	}
}
