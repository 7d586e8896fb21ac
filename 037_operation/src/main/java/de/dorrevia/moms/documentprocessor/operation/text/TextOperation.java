/*
 * Holds the settings of one text-drawing operation: where on the page, the string, the font name,
 * size and style, the colour, and the vertical and horizontal alignment. It is a plain mutable
 * bean, and each setter stores its value with no check or conversion. The serialVersionUID fixes
 * the class version that Java serialisation records for it.
 */
package de.dorrevia.moms.documentprocessor.operation.text;

import de.dorrevia.moms.documentprocessor.operation.LocatedPageOperation;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import java.awt.Color;

/**
 * An operation that writes a text at a location of the page, in the given font, style
 * (bit 1 bold, bit 2 italic), colour and alignment.
 */
public class TextOperation implements LocatedPageOperation<PageOperationLocation>
{
	/**
	 * Fixed at 1, so data serialised from an earlier build of this class can still be read after
	 * compatible changes.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Null until setLocation is called.
	 */
	private PageOperationLocation location;

	private String text;

	/**
	 * Null until set; the name is not checked against any installed font.
	 */
	private String fontName;

	/**
	 * Zero until set; zero and negative sizes are accepted as given.
	 */
	private int fontSize;

	/**
	 * Stored as given with no mask, so bits other than the two style flags are kept.
	 */
	private int fontStyle;

	/**
	 * Reads back as black until a colour is set; a null passed to the setter is stored as is.
	 */
	private Color textColor = Color.BLACK;

	/**
	 * Both alignment codes are raw ints that default to 0 and are not range-checked.
	 */
	private int verticalAlignment;

	private int horizontalAlignment;

	public void setLocation(PageOperationLocation location)
	{
		this.location = location;
	}

	public PageOperationLocation getLocation()
	{
		return location;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getFontName()
	{
		return fontName;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(int fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public Color getTextColor()
	{
		return textColor;
	}

	public void setTextColor(Color textColor)
	{
		this.textColor = textColor;
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment)
	{
		this.verticalAlignment = verticalAlignment;
	}

	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment)
	{
		this.horizontalAlignment = horizontalAlignment;
	}
}
