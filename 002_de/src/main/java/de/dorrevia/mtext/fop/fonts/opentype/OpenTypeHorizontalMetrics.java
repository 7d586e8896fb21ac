/*
 * Holds one horizontal metric entry: an unsigned advance width followed by a signed left side
 * bearing, in that stream order. The setters return this so that calls can be chained, as the hmtx
 * table's get does when it builds an entry.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

public class OpenTypeHorizontalMetrics extends OpenTypeFontObject {

	private TTFUShortValue mAdvanceWidth = new TTFUShortValue(0);
	private TTFShortValue mLeftSideBearing = new TTFShortValue(0);

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return new LoadableObject[] { mAdvanceWidth, mLeftSideBearing };
	}

	public OpenTypeHorizontalMetrics setAdvanceWidth(int advanceWidth) {
		mAdvanceWidth.setValue(advanceWidth);
		return this;
	}

	public int getAdvanceWidth() {
		return mAdvanceWidth.getValue();
	}

	public OpenTypeHorizontalMetrics setLeftSideBearing(int value) {
		mLeftSideBearing.setValue(value);
		return this;
	}

	public int getLeftSideBearing() {
		return mLeftSideBearing.getValue();
	}
}
