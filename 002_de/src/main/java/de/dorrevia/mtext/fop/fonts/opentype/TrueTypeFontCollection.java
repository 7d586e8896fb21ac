/*
 * Font base whose header is the collection offset table rather than a single-font one.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

public class TrueTypeFontCollection extends OpenTypeFontBase {

	public TrueTypeFontCollection() {
		super(new TrueTypeCollectionOffsetTable());
	}

	public OpenTypeFont getFont(String fontName) {
		return null;
	}
}
