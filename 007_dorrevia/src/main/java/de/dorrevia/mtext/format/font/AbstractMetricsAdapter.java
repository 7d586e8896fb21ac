package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;

/**
 * Base class for a metrics provider so that some methods don't need to be implemented when doing nothing.
 */
public abstract class AbstractMetricsAdapter implements EnhancedFontMetrics
{
	/**
	 * The defaults describe a non-italic font with no italic angle and no combination support.
	 */
	@Override
	public boolean isItalic()
	{
		return false;
	}

	@Override
	public Float getItalicAngle()
	{
		return null;
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		return null;
	}
}
