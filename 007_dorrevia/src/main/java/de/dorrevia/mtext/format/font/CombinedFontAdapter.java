package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Combines the metrics of a primary and a secondary font; the secondary font is used where the primary font has no data.
 */
public class CombinedFontAdapter implements EnhancedFontMetrics
{
	private EnhancedFontMetrics mPrimaryMetrics = null;
	private EnhancedFontMetrics mSecondaryMetrics = null;
	
	/**
	 * Create a new instance.
	 * @param primaryMetrics The metrics of the primary font.
	 * @param secondaryMetrics The metrics of the secondary font.
	 */
	public CombinedFontAdapter(EnhancedFontMetrics primaryMetrics, EnhancedFontMetrics secondaryMetrics)
	{
		mPrimaryMetrics = primaryMetrics;
		mSecondaryMetrics = secondaryMetrics;
	}
	
	/**
	 * Name and italic state come from the primary font only, even for chars drawn from the
	 * secondary font.
	 */
	@Override
	public String getFontName()
	{
		return mPrimaryMetrics.getFontName();
	}

	@Override
	public boolean isItalic()
	{
		return mPrimaryMetrics.isItalic();
	}

	@Override
	public Float getItalicAngle()
	{
		Float angle = mPrimaryMetrics.getItalicAngle();
		if(angle == null) angle = mSecondaryMetrics.getItalicAngle();
		return angle;
	}

	@Override
	public boolean hasChar(char charValue)
	{
		return mPrimaryMetrics.hasChar(charValue) || mSecondaryMetrics.hasChar(charValue);
	}

	/**
	 * The primary font wins per char. When neither font has the char, the secondary font still
	 * answers.
	 */
	@Override
	public Rectangle2D getBounds(char charValue)
	{
		return mPrimaryMetrics.hasChar(charValue) ? mPrimaryMetrics.getBounds(charValue) : mSecondaryMetrics.getBounds(charValue);
	}

	@Override
	public float getAdvance(char charValue)
	{
		return mPrimaryMetrics.hasChar(charValue) ? mPrimaryMetrics.getAdvance(charValue) : mSecondaryMetrics.getAdvance(charValue);
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		// The secondary font is asked only when the primary one gives null, regardless of which
		// font holds the chars.
		Point2D result = mPrimaryMetrics.getCombinationShift(mainChar, combiningChar);
		if(result == null) result = mSecondaryMetrics.getCombinationShift(mainChar, combiningChar);
		return result;
	}
}
