/*
 * Adapts a java.awt.Font to the enhanced metrics interface. Each char is measured by building a
 * one-char glyph vector with a single render context that the constructor creates. The italic
 * state and italic angle are computed once in the constructor and then only returned. A
 * combination shift comes only from a FOP multi-byte font attached to the AWT font; otherwise it
 * is null.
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

/**
 * AWT based font metrics data implementation.
 */
public class AWTFontAdapter extends AbstractMetricsAdapter
{
	private Font mAWTFont = null;
	private FontRenderContext mContext = null;
	private boolean mIsItalic = false;
	private Float mItalicAngle = null;
	
	/**
	 * Create a new instance.
	 * @param awtFont The awt based font to use.
	 */
	public AWTFontAdapter(Font awtFont)
	{
		mAWTFont = awtFont;
		// Null transform means identity; antialiasing and fractional metrics are on, so advances
		// are not rounded to whole pixels.
		mContext = new FontRenderContext(null, true, true);
		// Both init helpers read mAWTFont, so they must run after it is assigned.
		mIsItalic = isItalicInit();
		mItalicAngle = getItalicAngleInit();
	}

	private boolean isItalicInit()
	{
		boolean result = false;
		if(mAWTFont instanceof AWTFontWithTriplet)
		{
			// The lowercase compare makes "Oblique" count as italic, while a style such as
			// "normal" gives false.
			String style = ((AWTFontWithTriplet)mAWTFont).getFontTriplet().getStyle().toLowerCase();
			result = style.equals("italic") || style.equals("oblique") || style.equals("inclined");
		}
		else
		{
			result = mAWTFont.isItalic();
		}
		return result;
	}

	private Float getItalicAngleInit()
	{
		float angle = mAWTFont.getItalicAngle();
		//Angles that are practically zero count as no italic angle
		return Math.round(angle * 1024.0f) == 0 ? null : Float.valueOf(angle);
	}
	
	@Override
	public String getFontName()
	{
		return mAWTFont.getFontName();
	}

	@Override
	public boolean isItalic()
	{
		return mIsItalic;
	}

	@Override
	public Float getItalicAngle()
	{
		return mItalicAngle;
	}

	@Override
	public boolean hasChar(char charValue)
	{
		return mAWTFont.canDisplay(charValue);
	}

	@Override
	public Rectangle2D getBounds(char charValue)
	{
		GlyphVector vector = mAWTFont.createGlyphVector(mContext, String.valueOf(charValue));
		// The outline bounds cover the drawn glyph around the baseline origin, so a blank char
		// yields an empty rectangle.
		Rectangle2D bounds = vector.getOutline().getBounds2D();
		return bounds;
	}

	@Override
	public float getAdvance(char charValue)
	{
		GlyphVector vector = mAWTFont.createGlyphVector(mContext, String.valueOf(charValue));
		return (float)FontUtil.getAdvance(vector);
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		if(mAWTFont instanceof AWTFontWithMultiByteFont)
		{
			MultiByteFont mbf = ((AWTFontWithMultiByteFont)mAWTFont).getMultiByteFont();
			// The integer point size over 1000 is the scale, e.g. 12 gives 0.012.
			return mbf.getCombinationShift(mainChar, combiningChar, mAWTFont.getSize() / 1000.0f);
		}
		return null;
	}
}
