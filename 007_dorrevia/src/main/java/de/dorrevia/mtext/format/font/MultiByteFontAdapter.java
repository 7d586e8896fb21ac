/*
 * Wraps a FOP multi-byte font and scales its metrics by a factor the constructor stores. The
 * italic angle is converted and cached once at construction; other calls go straight to the font.
 */
package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.MultiByteFont;

/**
 * Font metrics implementation for {@link MultiByteFont}.
 */
public class MultiByteFontAdapter implements EnhancedFontMetrics
{
	private MultiByteFont mFont = null;
	private float mSize = 1.0f;
	private Float mItalicAngle = null;
	
	public MultiByteFontAdapter(MultiByteFont font, float size)
	{
		mFont = font;
		// Example: a size of 12000 stores 12.0.
		mSize = size / 1000.0f; //Skip /1000 for every width request
		mItalicAngle = getItalicAngleInit(); 
	}
	
	public MultiByteFontAdapter(MultiByteFont font)
	{
		// A size of 1 stores a scale of 0.001.
		this(font, 1);
	}
	
	private Float getItalicAngleInit()
	{
		//Degrees to radians with inverted direction
		float angle = 3.1415927f * mFont.getItalicAngle() / -180.0f;
		// Example: -12 degrees gives about 0.209 radians, which is kept; near-zero angles give
		// null.
		return Math.round(angle * 1024.0f) == 0 ? null : Float.valueOf(angle);
	}
	
	@Override
	public String getFontName()
	{
		return mFont.getFullName();
	}

	@Override
	public boolean isItalic()
	{
		// Tests the flag bit with value 64.
		return (mFont.getFlags() & (1 << 6)) > 0;
	}

	@Override
	public Float getItalicAngle()
	{
		return mItalicAngle;
	}

	@Override
	public boolean hasChar(char charValue)
	{
		return mFont.hasChar(charValue, 0);
	}

	@Override
	public Rectangle2D getBounds(char charValue)
	{
		return mFont.getBoundingBox(charValue, mSize);
	}

	@Override
	public float getAdvance(char charValue)
	{
		return mFont.getWidth(charValue, mSize);
	}

	@Override
	public Point2D getCombinationShift(char mainChar, char combiningChar)
	{
		return mFont.getCombinationShift(mainChar, combiningChar, mSize);
	}
}
