package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.function.Function;

/**
 * Font description consisting of size, family, style and base font size.
 */
public class Font
{
	private final FontSize mSize;
	
	private final FontFamily mFamily;
	
	private final FontStyleValue mStyle;
	
	private final BaseFontSize mBaseSize;
	
	/**
	 * Each attribute is read separately, so one that fails to deserialize falls back to its
	 * default while the others keep their values.
	 */
	public static Font createFont(SpanStyle spanStyle)
	{
		FontSize fontSize = getValueOrDefaultValue(spanStyle, SpanStyle::getFontSize);
		FontFamily fontFamily = getValueOrDefaultValue(spanStyle, SpanStyle::getFontFamily);
		FontStyleValue fontStyle = getValueOrDefaultValue(spanStyle, SpanStyle::getFontStyle);
		BaseFontSize baseFontSize = getValueOrDefaultValue(spanStyle, SpanStyle::getBaseFontSize);
		
		return new Font(fontSize, fontFamily, fontStyle, baseFontSize);
	}

	/**
	 * Only a RuntimeException whose cause is a SerializationException triggers the fallback; any
	 * other exception propagates. A fresh default SpanStyle is built on every call.
	 */
	private static <R> R getValueOrDefaultValue(SpanStyle spanStyle, Function<SpanStyle, Object> getter)
	{
		SpanStyle defaultSpanStyle = SpanStyle.builder().build();
		
		try
		{
			// The cast is unchecked, so the declared result type at the call site must match what
			// the getter returns.
			return (R)getter.apply(spanStyle);
		}
		catch (RuntimeException e)
		{
			if (e.getCause() instanceof SerializationException)
			{
				return (R)getter.apply(defaultSpanStyle);
			}
			else
			{
				throw e;
			}
		}
	}
	
	/**
	 * All four attributes are written, and absent parts of the font are passed as null.
	 */
	public static void setFontAttributes(SpanStyle spanStyle, Font font)
	{
		spanStyle.setProperty(TextFontProperties.FONT_SIZE, font.getSizeType());
		spanStyle.setProperty(TextFontProperties.FONT_FAMILY, font.getFamilyType());
		spanStyle.setProperty(TextFontProperties.FONT_STYLE, font.getStyleType());
		spanStyle.setProperty(TextFontProperties.BASE_FONT_SIZE, font.getBaseSize());
	}

	public Font(FontSize size, FontFamily family, FontStyleValue style, BaseFontSize baseSize)
	{
		mSize = size;
		mFamily = family;
		mStyle = style;
		mBaseSize = baseSize;
	}

	/**
	 * The base size is null, so getSize falls back to BaseFontSize.DEFAULT_BASE_FONT_SIZE for
	 * relative sizes.
	 */
	public Font(int size, String family, int style)
	{
		this(new FontSize(size), new FontFamily(family), new FontStyleValue(style), null);
	}
	
	public Font(int size, String family)
	{
		// Style 0 means no style bits are set.
		this(size, family, 0);
	}

	public Font(int size, String family, FontStyle[] styles)
	{
		this(size, family, FontStyleValue.computeStyle(styles));
	}
	
	public static int getChangedFontStyle(Font pFont, FontStyle aFontStyle, boolean aEnabled)
	{
		int style = pFont.getStyle();
		if (aEnabled)
		{
			// OR is idempotent, so enabling a style that is already set changes nothing.
			style |= aFontStyle.mask();
		}
		else if (pFont.hasStyle(aFontStyle))
		{
			// The mask is subtracted only when the bit is set. Subtracting an unset bit would
			// borrow into the other bits, e.g. 0 minus the BOLD mask 1 gives -1.
			style -= aFontStyle.mask();
		}
		return style;
	}

	/**
	 * Returns the font size.
	 * @return the font size.
	 * @see Font#getSizeType()
	 */
	public int getSize()
	{
		if (mSize != null)
		{
			// A relative size is a percentage of the base size, using integer division. For
			// example, 150 * 12 / 100 = 18, and 110 * 11 / 100 = 12 because 121/100 truncates.
			if (mSize.getUnit() == UnitValue.Unit.RELATIVE)
			{
				BaseFontSize baseSize = mBaseSize == null ? BaseFontSize.DEFAULT_BASE_FONT_SIZE : mBaseSize;
				return mSize.getSize() * baseSize.getSize() / 100;
			}
			else
			{
				return mSize.getSize();
			}
		}
		else
		{
			// A font without a size reports 0.
			return 0;
		}
	}

	/**
	 * Returns the font family.
	 * @return the font family
	 * @see Font#getFamilyType()
	 */
	public String getFamily()
	{
		return mFamily != null ? mFamily.getFamily() : null;
	}

	/**
	 * Returns the font style.
	 * @return the font style
	 * @see Font#getStyleType()
	 * @see Font#hasStyle(FontStyle)
	 * @see Font#isBold()
	 * @see Font#isItalic()
	 */
	public int getStyle()
	{
		return mStyle != null ? mStyle.getStyle() : 0 ;
	}

	/**
	 * Returns the font size.
	 * @return the font size
	 * @see Font#getSize()
	 */
	public FontSize getSizeType()
	{
		return mSize;
	}

	/**
	 * Returns the font family.
	 * @return the font family
	 * @see Font#getFamily()
	 */
	public FontFamily getFamilyType()
	{
		return mFamily;
	}
	
	/**
	 * Returns the font style.
	 * @return the font style
	 * @see Font#getStyle()
	 */
	public FontStyleValue getStyleType()
	{
		return mStyle;
	}

	/**
	 * Returns whether the font has the specified style enabled.
	 * @param pFontStyle font style, something like FontStyle.BOLD
	 * @return <code>true</code> if the font has the style defined by
	 *          <code>pFontStyle</code> enabled or <code>false</code> otherwise.
	 */
	public boolean hasStyle(FontStyle pFontStyle)
	{
		return ((getStyle() & pFontStyle.mask()) != 0);
	}

	/**
	 * Returns <code>true</code> if the font is styled as bold or <code>false</code>
	 * otherwise.
	 */
	public boolean isBold()
	{
		return hasStyle(FontStyle.BOLD);
	}

	/**
	 * Returns <code>true</code> if the font is styled as italic or <code>false</code>
	 * otherwise.
	 */
	public boolean isItalic()
	{
		return hasStyle(FontStyle.ITALICS);
	}
	
	/**
	 * Returns <code>true</code> if the font is styled as subscript or <code>false</code>
	 * otherwise.
	 */
	public boolean isSubscript()
	{
		return hasStyle(FontStyle.SUBSCRIPT);
	}

	/**
	 * Returns <code>true</code> if the font is styled as superscript or <code>false</code>
	 * otherwise.
	 */
	public boolean isSuperscript()
	{
		return hasStyle(FontStyle.SUPERSCRIPT);
	}
	
	/**
	 * Returns <code>true</code> if the font is styled as underlined or <code>false</code>
	 * otherwise.
	 */
	public boolean isUnderlined()
	{
		return hasStyle(FontStyle.UNDERLINED);
	}

	/**
	 * Returns <code>true</code> if the font is styled as strikeout or <code>false</code>
	 * otherwise.
	 */
	public boolean isStrikeOut()
	{
		return hasStyle(FontStyle.STRIKEOUT);
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("Font(" + mFamily + "," + mSize + "," + mStyle);
		if (mBaseSize != null)
		{
			result.append("," + mBaseSize);
		}
		result.append(")");
		return result.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFamily == null) ? 0 : mFamily.hashCode());
		result = prime * result + ((mSize == null) ? 0 : mSize.hashCode());
		result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
		result = prime * result + ((mBaseSize == null) ? 0 : mBaseSize.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Font other = (Font)obj;
		if (mFamily == null)
		{
			if (other.mFamily != null)
				return false;
		}
		else if (!mFamily.equals(other.mFamily))
			return false;
		if (mSize == null)
		{
			if (other.mSize != null)
				return false;
		}
		else if (!mSize.equals(other.mSize))
			return false;
		if (mStyle == null)
		{
			if (other.mStyle != null)
				return false;
		}
		else if (!mStyle.equals(other.mStyle))
			return false;
		if (mBaseSize == null)
		{
			if (other.mBaseSize != null)
				return false;
		}
		else if (!mBaseSize.equals(other.mBaseSize))
			return false;
		return true;
	}

	public BaseFontSize getBaseSize()
	{
		return mBaseSize;
	}
}
