package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Font metrics adapter scaling the original font.
 */
public class ScalableFontAdapter implements EnhancedFontMetrics
{
	private EnhancedFontMetrics mOriginal = null;
	private float mScale = 1.0f;
	
	/**
	 * Create a new instance with a original regular set of font data and a scale.
	 * @param original The original font data.
	 * @param scale The scale to be applied on the metrics.
	 */
	public ScalableFontAdapter(EnhancedFontMetrics original, float scale)
	{
		mOriginal = original;
		mScale = scale;
		
		// Zero and negative scales are rejected; the original metrics themselves are not checked.
		if(scale <= 0) throw new IllegalArgumentException("Only positive value is allowed for a font scale.");
	}
	
	/**
	 * Name, italic state, angle and char coverage pass through unscaled.
	 */
	@Override
	public String getFontName()
	{
		return mOriginal.getFontName();
	}

	@Override
	public boolean isItalic()
	{
		return mOriginal.isItalic();
	}

	@Override
	public Float getItalicAngle()
	{
		return mOriginal.getItalicAngle();
	}

	@Override
	public boolean hasChar(char charValue)
	{
		return mOriginal.hasChar(charValue);
	}

	@Override
	public Rectangle2D getBounds(char charValue)
	{
		// Every coordinate is multiplied, e.g. a width of 0.6 with scale 1000 becomes 600. A new
		// rectangle is returned, so the original's bounds stay as they are.
		Rectangle2D bounds = mOriginal.getBounds(charValue);
		return new Rectangle2D.Double(bounds.getX() * mScale, bounds.getY() * mScale, bounds.getWidth() * mScale, bounds.getHeight() * mScale);
	}

	@Override
	public float getAdvance(char charValue)
	{
		return mOriginal.getAdvance(charValue) * mScale;
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		Point2D result = mOriginal.getCombinationShift(mainChar, combiningChar); 
		// A null shift stays null, so it still signals simple combination.
		return result == null ? null : new Point2D.Double(result.getX() * mScale, result.getY() * mScale);
	}
}
