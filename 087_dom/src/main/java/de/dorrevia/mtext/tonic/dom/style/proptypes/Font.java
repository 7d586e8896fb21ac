/*
 * Describes a font through four property values: size, family, style bits and base size.
 * createFont reads each value from a SpanStyle through getValueOrDefaultValue, which falls back to
 * a default-built SpanStyle when a stored value cannot be converted. setFontAttributes writes the
 * four values back. getSize resolves a relative size against the base size. Style flags form an
 * int bit set that is tested with FontStyle masks.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.function.Function;

/**
 * Immutable value type for font information that comprises
 * <ul>
 * <li> Font size
 * <li> Font family
 * <li> Font attributes consisting of 0..n enum {@link FontStyle} values
 * <li> Base font size
 * </ul>
 */
public class Font {

    public static Font createFont(final SpanStyle spanStyle) {
        FontSize fontSize = getValueOrDefaultValue(spanStyle, SpanStyle::getFontSize);
        FontFamily fontFamily = getValueOrDefaultValue(spanStyle, SpanStyle::getFontFamily);
        FontStyleValue fontStyle = getValueOrDefaultValue(spanStyle, SpanStyle::getFontStyle);
        BaseFontSize baseFontSize = getValueOrDefaultValue(spanStyle, SpanStyle::getBaseFontSize);
        return new Font(fontSize, fontFamily, fontStyle, baseFontSize);
    }

    /**
     * The cast to R is unchecked: the caller's variable type decides R, so a getter that returns
     * another type fails at the assignment with ClassCastException. A new default SpanStyle is
     * built on every call, even when the getter succeeds.
     */
    private static <R> R getValueOrDefaultValue(final SpanStyle spanStyle, Function<SpanStyle, Object> getter) {
        SpanStyle defaultSpanStyle = SpanStyle.<SpanStyle>builder().build();
        try {
            return (R) getter.apply(spanStyle);
        } catch (final RuntimeException e) {
            // Only runtime exceptions caused by a SerializationException fall back to the default
            // value; every other exception is rethrown unchanged.
            if (e.getCause() instanceof SerializationException) {
                // value could not be converted, fall back to the default style's value
                return (R) getter.apply(defaultSpanStyle);
            } else {
                throw e;
            }
        }
    }

    /**
     * All four properties are written, including ones whose field is null.
     */
    public static void setFontAttributes(SpanStyle spanStyle, Font font) {
        spanStyle.setProperty(TextFontProperties.FONT_SIZE, font.getSizeType());
        spanStyle.setProperty(TextFontProperties.FONT_FAMILY, font.getFamilyType());
        spanStyle.setProperty(TextFontProperties.FONT_STYLE, font.getStyleType());
        spanStyle.setProperty(TextFontProperties.BASE_FONT_SIZE, font.getBaseSize());
    }

    private final FontSize mSize;
    private final FontFamily mFamily;
    private final FontStyleValue mStyle;
    private final BaseFontSize mBaseSize;
	
    /**
     * Any argument may be null, in which case the getters return 0 or null.
     */
    public Font(FontSize fontSize, FontFamily fontFamily, FontStyleValue fontStyleValue, BaseFontSize baseSize) {
        mSize = fontSize;
        mFamily = fontFamily;
        mStyle = fontStyleValue;
        mBaseSize = baseSize;
    }

    /**
     * fontSize is in millipoints. The base size stays null, so a relative size resolves against
     * BaseFontSize.DEFAULT_BASE_FONT_SIZE.
     */
    public Font(int fontSize, String fontFamily, int fontAttrs) {
    	this(new FontSize(fontSize), new FontFamily(fontFamily), new FontStyleValue(fontAttrs), null);
    }

    public Font(int fontSize, String fontFamily) {
        this(fontSize, fontFamily, 0);
    }

    /**
     * The styles array is folded into an int bit set by FontStyleValue.computeStyle.
     */
    public Font(int fontSize, String fontFamily, FontStyle[] styles) {
        this(fontSize, fontFamily, FontStyleValue.computeStyle(styles));
    }

    /**
     * Returns a new style int and leaves the font unchanged. Applying ORs the mask in, and
     * removing subtracts it only when set, so clearing an absent flag has no effect. For example,
     * style 3 (BOLD and ITALICS) with ITALICS removed gives 3 - 2 = 1.
     */
    public static int getChangedFontStyle(Font font, FontStyle style, boolean apply) {
        int newStyle = font.getStyle();
        if (apply)
            newStyle |= style.mask();
        else if (font.hasStyle(style)) {
            newStyle -= style.mask();
        }
        return newStyle;
    }

    public int getSize() {
        if (mSize != null) {
        	// For a relative size, the number is taken as a percent of the base size. For example,
        	// 150 with a base of 10000 gives 150 * 10000 / 100 = 15000, and integer division
        	// truncates any remainder.
        	if (mSize.getUnit() == UnitValue.Unit.RELATIVE) {
        		final BaseFontSize baseSize = mBaseSize == null ? BaseFontSize.DEFAULT_BASE_FONT_SIZE : mBaseSize;
				return mSize.getSize() * baseSize.getSize() / 100;
        	} else {
				return mSize.getSize();
        	}
        } else {
            // With no size set, the result is 0.
            return 0;
        }
    }

    public String getFamily() {
        return mFamily != null ? mFamily.getFamily() : null;
    }

    public int getStyle() {
        return mStyle != null ? mStyle.getStyle() : 0;
    }

	public FontSize getSizeType() {
		return mSize;
	}
    
	public FontFamily getFamilyType() {
		return mFamily;
	}
    
	public FontStyleValue getStyleType() {
		return mStyle;
	}
    
	/**
	 * Tests the flag's bit in getStyle(), which is 0 when no style value is set, so every flag
	 * then reads false.
	 */
	public boolean hasStyle(FontStyle style) {
        return (getStyle() & style.mask()) != 0;
	}
    
    public boolean isBold() {
        return hasStyle(FontStyle.BOLD);
    }

    public boolean isItalic() {
        return hasStyle(FontStyle.ITALICS);
    }

    public boolean isSubscript() {
        return hasStyle(FontStyle.SUBSCRIPT);
    }

    public boolean isSuperscript() {
        return hasStyle(FontStyle.SUPERSCRIPT);
    }

    public boolean isUnderlined() {
        return hasStyle(FontStyle.UNDERLINED);
    }

    public boolean isStrikeOut() {
    	return hasStyle(FontStyle.STRIKEOUT);
    }
    
    @Override
    public String toString() {
    	StringBuilder result = new StringBuilder();
    	// Prints family, size and style, and adds the base size only when it is present.
    	result.append("Font(" + mFamily + "," + mSize + "," + mStyle);
    	if (mBaseSize != null) {
    		result.append("," + mBaseSize);
    	}
    	result.append(")");
    	return result.toString();
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every field is combined null-safely with multiplier 31, using the same four fields that
		// equals compares.
		result = prime * result + ((mFamily == null) ? 0 : mFamily.hashCode());
		result = prime * result + ((mSize == null) ? 0 : mSize.hashCode());
		result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
		result = prime * result + ((mBaseSize == null) ? 0 : mBaseSize.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so a subclass instance never equals a plain Font.
		if (getClass() != obj.getClass())
			return false;
		Font other = (Font) obj;
		if (mFamily == null) {
			if (other.mFamily != null)
				return false;
		} else if (!mFamily.equals(other.mFamily))
			return false;
		if (mSize == null) {
			if (other.mSize != null)
				return false;
		} else if (!mSize.equals(other.mSize))
			return false;
		if (mStyle == null) {
			if (other.mStyle != null)
				return false;
		} else if (!mStyle.equals(other.mStyle))
			return false;
		if (mBaseSize == null) {
			if (other.mBaseSize != null)
				return false;
		} else if (!mBaseSize.equals(other.mBaseSize))
			return false;
		return true;
	}

	public BaseFontSize getBaseSize() {
		return mBaseSize;
	}
	
}
