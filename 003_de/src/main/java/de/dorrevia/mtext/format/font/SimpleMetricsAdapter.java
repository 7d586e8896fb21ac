/*
 * Builds approximate glyph metrics from plain FOP font metrics. Every glyph box spans the font's
 * full ascent-to-descent height, and only its width varies per character. Italic data and
 * combination shifts are not provided, so the italic flag is false and the angle and shift are
 * null.
 */
package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.VariantMetrics;

public class SimpleMetricsAdapter implements EnhancedFontMetrics {
	
	private static final float SCALE = 1f / 1000f;
	
	private FontMetrics mMetrics = null;
	
	/**
	 * Rounded to a whole number because the FOP metrics calls take an int size.
	 */
	private int mSize = 1000;
	private double mPosY = 0;
	private double mHeight = 0;
	
	public SimpleMetricsAdapter(FontMetrics metrics, float size) {
		mMetrics = metrics;
		mSize = Math.round(size);
		
		double ascent, descent;
		// Variant metrics are queried through their overloads, with false as the extra argument.
		if (mMetrics instanceof VariantMetrics) {
			ascent = ((VariantMetrics)mMetrics).getAscender(mSize, false);
			descent = ((VariantMetrics)mMetrics).getDescender(mSize, false);
		} else {
			ascent = mMetrics.getAscender(mSize);
			descent = mMetrics.getDescender(mSize);
		}
		
		// Y grows downward, so the box starts at minus the ascent; e.g. ascent 9000 and descent
		// -2000 give y = -9 and height 11.
		mPosY = -ascent * SCALE;
		mHeight = (ascent - descent) * SCALE;
	}

	@Override
	public String getFontName() {
		return mMetrics.getFontName();
	}

	@Override
	public boolean isItalic() {
		return false;
	}

	@Override
	public Float getItalicAngle() {
		return null;
	}
	
	@Override
	public boolean hasChar(char charValue) {
		return mMetrics.hasChar(charValue, mSize);
	}

	@Override
	public Rectangle2D getBounds(char charValue) {
		// The char is first mapped by the metrics, and the width is looked up by the mapped value.
		int codepoint = mMetrics.mapChar(charValue, mSize);
		
		double width;
		if (mMetrics instanceof VariantMetrics) {
			width = ((VariantMetrics)mMetrics).getWidth(codepoint, mSize, false);
		} else {
			width = mMetrics.getWidth(codepoint, mSize);
		}
		
		return new Rectangle2D.Double(0, mPosY, width * SCALE, mHeight);
	}

	@Override
	public float getAdvance(char charValue) {
		int codepoint = mMetrics.mapChar(charValue, mSize);
		// Unlike getBounds, this uses the plain width call even for variant metrics.
		return mMetrics.getWidth(codepoint, mSize) * SCALE;
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar) {
		// Combinations are not supported for SimpleMetricsAdapter!
		return null;
	}
	
	

}
