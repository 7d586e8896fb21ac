/*
 * Adapts a java.awt Font to the metrics interface, computing glyph bounds and advances from AWT
 * glyph vectors. The italic flag and italic angle are worked out once in the constructor and
 * cached. When the font is one of FOP's AWT wrapper types, extra data is used: the font triplet's
 * style decides italics, and the wrapped multi-byte font supplies combining-mark shifts.
 */
package de.dorrevia.mtext.format.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.MultiByteFont;
import org.apache.fop.fonts.awt.AWTFontWithMultiByteFont;
import org.apache.fop.fonts.awt.AWTFontWithTriplet;

public class AWTFontAdapter extends AbstractMetricsAdapter {

	private Font mAWTFont = null;
	/**
	 * Identity transform (null) with antialiasing and fractional metrics on, shared by every glyph
	 * vector this adapter creates.
	 */
	private FontRenderContext mContext = null;
	private boolean mIsItalic = false;
	private Float mItalicAngle = null; 
	
	public AWTFontAdapter(Font awtFont) {
		mAWTFont = awtFont;
		
		// The font field must be set before the two init calls below, which both read it.
		mContext = new FontRenderContext(null, true, true);
		mIsItalic = isItalicInit();
		mItalicAngle = getItalicAngleInit();
	}
	
	private boolean isItalicInit() {
		boolean result = false;
		
		if (mAWTFont instanceof AWTFontWithTriplet) {
			String style = ((AWTFontWithTriplet)mAWTFont).getFontTriplet().getStyle().toLowerCase();
			// The style is lower-cased first, so e.g. "Italic" or "OBLIQUE" also count.
			if (style.equals("italic") || style.equals("oblique") || style.equals("inclined")) {
				result = true;
			}
		} else {
			result = mAWTFont.isItalic();
		}
		
		return result;
	}
	
	private Float getItalicAngleInit() {
		float angle = mAWTFont.getItalicAngle();
		// Angles whose value times 1024 rounds to 0 are reported as null; e.g. 0.0004 times 1024
		// is 0.41, which rounds to 0.
		if (Math.round(angle * 1024) == 0) {
			return null;
		} else {
			return angle;
		}
	}

	@Override
	public String getFontName() {
		return mAWTFont.getFontName();
	}

	@Override
	public boolean isItalic() {
		return mIsItalic;
	}

	@Override
	public Float getItalicAngle() {
		return mItalicAngle;
	}
	
	@Override
	public boolean hasChar(char charValue) {
		return mAWTFont.canDisplay(charValue);
	}

	@Override
	public Rectangle2D getBounds(char charValue) {
		// Bounds come from the outline of a one-character glyph vector, so they follow the drawn
		// shape rather than the advance box.
		GlyphVector vector = mAWTFont.createGlyphVector(mContext, String.valueOf(charValue));
		Rectangle2D bounds = vector.getOutline().getBounds2D();
		return bounds;
	}
	
	@Override
	public float getAdvance(char charValue) {
		GlyphVector vector = mAWTFont.createGlyphVector(mContext, String.valueOf(charValue));
		return (float)FontUtil.getAdvance(vector);
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar) {
		if (mAWTFont instanceof AWTFontWithMultiByteFont) {
			MultiByteFont mbf = ((AWTFontWithMultiByteFont)mAWTFont).getMultiByteFont();
			// The AWT font size divided by 1000 is passed as the scale for the shift.
			return mbf.getCombinationShift(mainChar, combiningChar, mAWTFont.getSize() / 1000f);
		} else {
			// Plain AWT fonts give null, which the combined adapter treats as a cue to ask its
			// secondary source.
			return null;
		}
	}
	
}
