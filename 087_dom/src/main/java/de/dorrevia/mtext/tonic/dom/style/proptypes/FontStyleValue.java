package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Representation of the {@link StyleProperty#FONT_STYLE} property value.
 *
 */
public class FontStyleValue implements FontAttribute {

    /**
     * Combined bitmask of FontStyle masks; 0 means no style is set.
     */
    private final int mStyle;

    protected FontStyleValue() {
        mStyle = 0;
    }

    /**
     * Construction based on a combined bitmask of font attribute values.
     *
     * @param style
     *            combined bitmask of font styles
     */
    public FontStyleValue(final int style) {
        mStyle = style;
    }

    /**
     * Construction based on a combined bitmask of font attribute values.
     *
     * @param style
     *            combined bitmask of font styles
     */
    public FontStyleValue(final Integer style) {
        // A null Integer counts as no style, the same as the protected no-argument constructor.
        mStyle = style == null ? 0 : style.intValue();
    }

    /**
     * Create FontStyleValue representing the given font styles.
     *
     * @param fontStyles
     *            font styles to combine
     */
    public FontStyleValue(final FontStyle[] fontStyles) {
        mStyle = computeStyle(fontStyles);
    }

    public int getStyle() {
        return mStyle;
    }

    @Override
    public String toString() {
        return String.valueOf(getStyle());
    }

    public boolean hasStyle(final FontStyle style) {
        return (mStyle & style.mask()) != 0;
    }

    /**
     * Sets the given style attribute, keeping all others.
     *
     * @param value style attribute to set.
     * @return value with the attribute set.
     */
    public FontStyleValue set(final FontStyle value) {
        // Instances are immutable: set and clear return a new value and leave this one unchanged.
        return new FontStyleValue(mStyle | value.mask());
    }

    /**
     * Clears the given style attribute, keeping all others.
     *
     * @return value with the attribute cleared.
     */
    public FontStyleValue clear(final FontStyle value) {
        return new FontStyleValue(getRemoveStyleValue(value));
    }

    /**
     * Returns the raw bitmask, not a new instance. Superscript and subscript exclude each other,
     * so applying one first drops the other. For example, SUBSCRIPT set plus apply SUPERSCRIPT
     * gives SUPERSCRIPT only, and other bits are kept.
     */
    public int getFontStyleValueChange(final FontStyle style, final boolean apply) {
        int newStyle = mStyle;
        if (apply) {
            if (style == FontStyle.SUPERSCRIPT) {
                newStyle = getRemoveStyleValue(FontStyle.SUBSCRIPT);
            } else if (style == FontStyle.SUBSCRIPT) {
                newStyle = getRemoveStyleValue(FontStyle.SUPERSCRIPT);
            }
            newStyle |= style.mask();
        } else {
            newStyle = getRemoveStyleValue(style);
        }

        return newStyle;
    }

    private int getRemoveStyleValue(final FontStyle toRemove) {
        // Subtracts only when hasStyle reports the mask set; otherwise the value is returned as
        // is.
        if (hasStyle(toRemove)) {
            return mStyle - toRemove.mask();
        } else {
            return mStyle;
        }
    }

    /**
     * A null array yields 0. Duplicate entries do no harm because the masks are ORed.
     */
    static int computeStyle(final FontStyle[] styles) {
        int style = 0;

        if (styles != null) {
            for (int x = 0; x < styles.length; ++x) {
                style |= styles[x].mask();
            }
        }

        return style;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FontStyleValue other = (FontStyleValue) obj;
        return mStyle == other.mStyle;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mStyle;
        return result;
    }

}
