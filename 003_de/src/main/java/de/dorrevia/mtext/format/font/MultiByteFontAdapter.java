/*
 * Exposes FOP multi-byte font metrics through the metrics interface, scaling widths, bounding
 * boxes and combination shifts by the given size divided by 1000. The italic angle is converted
 * and cached once at construction.
 */
package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.MultiByteFont;

public class MultiByteFontAdapter implements EnhancedFontMetrics {
	
	private MultiByteFont mFont = null;
	private float mSize = 1.0f;
	private Float mItalicAngle = null;
	
	public MultiByteFontAdapter(MultiByteFont font, float size) {
		mFont = font;
		// E.g. size 12 gives a scale of 0.012; the one-argument constructor passes 1, giving
		// 0.001.
		mSize = size / 1000f;
		
		mItalicAngle = getItalicAngleInit();
	}
	
	public MultiByteFontAdapter(MultiByteFont font) {
		this(font, 1.0f);
	}
	
	private Float getItalicAngleInit() {
		// Converts degrees to radians and flips the sign, e.g. -12 degrees becomes about 0.209;
		// results whose value times 1024 rounds to 0 are stored as null.
		float angle = (float)Math.PI * mFont.getItalicAngle() / -180;
		if (Math.round(angle * 1024) == 0) {
			return null;
		} else {
			return angle;
		}
	}

	@Override
	public String getFontName() {
		return mFont.getFullName();
	}

	@Override
	public boolean isItalic() {
		// Italics are decided solely by bit value 64 of the font flags.
		if ((mFont.getFlags() & 64) > 0) return true;
		else return false;
	}

	@Override
	public Float getItalicAngle() {
		return mItalicAngle;
	}
	
	@Override
	public boolean hasChar(char charValue) {
		// The lookup passes 0 as its second argument rather than the stored scale.
		return mFont.hasChar(charValue, 0);
	}

	@Override
	public Rectangle2D getBounds(char charValue) {
		return mFont.getBoundingBox(charValue, mSize);
	}

	@Override
	public float getAdvance(char charValue) {
		return mFont.getWidth(charValue, mSize);
	}
	
	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar) {
		return mFont.getCombinationShift(mainChar, combiningChar, mSize);
	}
	
	

}
