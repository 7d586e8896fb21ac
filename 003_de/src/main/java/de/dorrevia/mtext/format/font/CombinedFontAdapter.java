/*
 * Combines two metrics sources, answering from the primary where it can and falling back to the
 * secondary. Font name and italic flag come only from the primary. Italic angle and combination
 * shift fall back when the primary returns null. Bounds and advance pick a source per character by
 * asking the primary whether it has that glyph.
 */
package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class CombinedFontAdapter implements EnhancedFontMetrics {
	
	private EnhancedFontMetrics mPrimaryMetrics = null;
	private EnhancedFontMetrics mSecondaryMetrics = null;
	
	public CombinedFontAdapter(EnhancedFontMetrics primaryMetrics, EnhancedFontMetrics secondaryMetrics) {
		mPrimaryMetrics = primaryMetrics;
		mSecondaryMetrics = secondaryMetrics;
	}

	@Override
	public String getFontName() {
		return mPrimaryMetrics.getFontName();
	}

	@Override
	public boolean isItalic() {
		return mPrimaryMetrics.isItalic();
	}

	@Override
	public Float getItalicAngle() {
		Float angle = mPrimaryMetrics.getItalicAngle();
		if (angle == null) {
			angle = mSecondaryMetrics.getItalicAngle();
		}
		
		return angle;
	}
	
	@Override
	public boolean hasChar(char charValue) {
		// True when either source has the character, so a character present only in the secondary
		// still counts.
		if (!mPrimaryMetrics.hasChar(charValue) && !mSecondaryMetrics.hasChar(charValue)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Rectangle2D getBounds(char charValue) {
		// When neither source has the character, the secondary's answer is returned.
		return (mPrimaryMetrics.hasChar(charValue)) ? mPrimaryMetrics.getBounds(charValue) : mSecondaryMetrics.getBounds(charValue);
	}

	@Override
	public float getAdvance(char charValue) {
		return (mPrimaryMetrics.hasChar(charValue)) ? mPrimaryMetrics.getAdvance(charValue) : mSecondaryMetrics.getAdvance(charValue);
	}
	
	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar) {
		Point2D result = mPrimaryMetrics.getCombinationShift(mainChar, combiningChar);
		if (result == null) {
			result = mSecondaryMetrics.getCombinationShift(mainChar, combiningChar);
		}
		
		return result;
	}
	
}
