/*
 * Holds the settings for changing the font of text found in a target area, while the rectangle and
 * intersection type live in the superclass. Font name, style, size, size difference and colour
 * start as null until a constructor or setter assigns them. Line-spacing adjustment is the only
 * setting with a non-null default. No method here validates or combines the values.
 */
package de.dorrevia.moms.documentprocessor.operation.targetarea;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * An operation for changing the font of the characters found in a given target area 
 * (specified by a rectangle and an intersection type).
 */
public class ChangeFontOperation extends TargetRectangleOperation
{
	private static final long serialVersionUID = 1;
	
	private String mFontName;
	private Integer mFontStyle;
	private Integer mFontSize;
	/**
	 * No constructor sets this, so it stays null unless setFontSizeDiff is called.
	 */
	private Integer mFontSizeDiff;
	/**
	 * A field initializer, so every constructor, including the no-argument one, starts with this
	 * set to true.
	 */
	private boolean mAdjustLineSpacing = true;
	
	private Color mTextColor;
	
	public ChangeFontOperation()
	{
		// nothing more to do here
	}

	public ChangeFontOperation(Rectangle targetRectangle, IntersectionType intersectionType)
    {
	    super(targetRectangle, intersectionType);
    }

	/**
	 * Takes the size before the style, which is the reverse of the field order, so callers must
	 * pass them in this order.
	 */
	public ChangeFontOperation(Rectangle targetRectangle, IntersectionType intersectionType, String fontName, Integer fontSize, 
	    Integer fontStyle, Color textColor)
	{
		super(targetRectangle, intersectionType);
		
		this.mFontName = fontName;
		this.mFontSize = fontSize;
		this.mFontStyle = fontStyle;
		this.mTextColor = textColor;
	}

	public String getFontName() 
	{
		return mFontName;
	}

	public void setFontName(String font)
	{
		this.mFontName = font;
	}

	public Integer getFontStyle() {
		return mFontStyle;
	}

	public void setFontStyle(Integer fontStyle) {
		this.mFontStyle = fontStyle;
	}

	public Integer getFontSize()
	{
		return mFontSize;
	}

	public void setFontSize(Integer size) 
	{
		this.mFontSize = size;
	}

	public Color getTextColor()
	{
		return mTextColor;
	}

	public void setTextColor(Color color) 
	{
		this.mTextColor = color;
	}
	
	public boolean isAdjustLineSpacing()
	{
		return mAdjustLineSpacing;
	}

	/**
	 * Returns the same flag as isAdjustLineSpacing.
	 */
	public boolean getAdjustLineSpacing() 
	{
		return mAdjustLineSpacing;
	}

	public void setAdjustLineSpacing(boolean adjustLineSpacing) 
	{
		this.mAdjustLineSpacing = adjustLineSpacing;
	}

	
	public Integer getFontSizeDiff() 
	{
		return mFontSizeDiff;
	}

	public void setFontSizeDiff(Integer fontSizeDiff) 
	{
		this.mFontSizeDiff = fontSizeDiff;
	}

	@Override
	public String toString()
	{
		// Reads the superclass's protected fields directly, so the rectangle and intersection type
		// appear alongside this class's own settings.
		return "ChangeFontOperation [mFontName=" + mFontName + ", mFontStyle=" + mFontStyle + ", mFontSize=" + mFontSize + ", mFontSizeDiff=" + mFontSizeDiff
		    + ", mAdjustLineSpacing=" + mAdjustLineSpacing + ", mTextColor=" + mTextColor + ", mTargetRectangle=" + mTargetRectangle + ", mIntersectionType="
		    + mIntersectionType + "]";
	}
}
