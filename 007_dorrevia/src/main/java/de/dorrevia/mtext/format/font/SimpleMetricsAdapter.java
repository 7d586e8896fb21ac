package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.VariantMetrics;

/**
 * Simple metrics adapter without advanced support like char combination or bounds regarding real char glyph but instead regarding default document
 * font scaling.
 */
public class SimpleMetricsAdapter implements EnhancedFontMetrics
{
	private static final float SCALE = 0.001f;
	private FontMetrics mMetrics = null;
	private int mSize = 1000;
	private double mPosY = 0;
	private double mHeight = 0;
	
	/**
	 * Create a new instance.
	 * @param metrics The FOP based font metrics.
	 * @param size The size of the font in regular 1/1000 EM.
	 */
	public SimpleMetricsAdapter(FontMetrics metrics, float size)
	{
	    mMetrics = metrics;
		// The size is rounded to whole 1/1000 EM units for the FOP calls.
		mSize = Math.round(size);
		
		double ascent;
		double descent;
        if (mMetrics instanceof VariantMetrics)
        {
            ascent = ((VariantMetrics)mMetrics).getAscender(mSize, false);
            descent = ((VariantMetrics)mMetrics).getDescender(mSize, false);
        }
        else
        {
            ascent = mMetrics.getAscender(mSize);
            descent = mMetrics.getDescender(mSize);
        }

        // Bounds use y growing downwards, so the top lies at minus the ascent. Example: an ascent
        // of 9000 and a descent of -3000 give a top of -9 and a height of 12.
        mPosY = -ascent * SCALE;
        mHeight = (ascent - descent) * SCALE;
	}
	
	@Override
	public String getFontName()
	{
		return mMetrics.getFontName();
	}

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
	public boolean hasChar(char charValue)
	{
		return mMetrics.hasChar(charValue, mSize);
	}

	@Override
	public Rectangle2D getBounds(char charValue)
	{
		// Every char gets the same vertical extent from ascent and descent; only the width depends
		// on the glyph.
		int codepoint = mMetrics.mapChar(charValue, mSize);
        double width;
        if (mMetrics instanceof VariantMetrics)
        {
        	width = ((VariantMetrics)mMetrics).getWidth(codepoint, mSize, false);
        }
        else
        {
        	width = (double)mMetrics.getWidth(codepoint, mSize);
        }

        return new Rectangle2D.Double(0, mPosY, width * SCALE, mHeight);
	}

	@Override
	public float getAdvance(char charValue)
	{
		int codepoint = mMetrics.mapChar(charValue, mSize);
        // The advance always uses the plain width, even for variant metrics.
        return mMetrics.getWidth(codepoint, mSize) * SCALE;
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		return null;
	}
}
