/*
 * Extends FontInformation with a second style bitmask that marks which style bits are undefined.
 * When the font is compared against another font through clearChangedAttributes, bits where the
 * two style masks differ are added to this undefined mask before the superclass runs. The
 * per-style setters set or clear single bits through FontStyle. newInstance carries the mask into
 * derived copies. isCompletelyDefined treats a font as complete only when no bit is undefined and
 * size, colour and name are present.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;

public class ExtendedFontInformation extends FontInformation
{
    /**
     * Starts with no undefined bits.
     */
    public ExtendedFontInformation()
    {
        mUndefinedAttributes = 0;
    }

    public ExtendedFontInformation(FontData font)
    {
        super(font);
        mUndefinedAttributes = 0;
    }

    /**
     * Copies the undefined mask only when the source is also an ExtendedFontInformation; a plain
     * FontInformation source starts at 0.
     */
    public ExtendedFontInformation(FontInformation font)
    {
        super(font);
        if (font instanceof ExtendedFontInformation) {
            mUndefinedAttributes = ((ExtendedFontInformation) font).getUndefinedAttributes();
        } else {
            mUndefinedAttributes = 0;
        }
    }

    public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes, int lineSpacing, int density, boolean initDefaults,
            int undefinedAttributes)
    {
        super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes, lineSpacing, density, null, null,
                initDefaults);

        mUndefinedAttributes = undefinedAttributes;
    }

    /**
     * This constructor does not assign the mask, so it keeps the int field default of 0.
     */
    public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes)
    {
        super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes);
    }

    /**
     * Full qualified constructor.
     * @param fontName name of the font
     * @param fontFamily font family of the font
     * @param mtextName name of the font in MText
     * @param pointSize size of the font in points
     * @param color color of the font
     * @param bgColor background color
     * @param attributes style attributes of the font
     * @param lineSpacing line spacing
     * @param hyperlink hyperlink
     * @param styleName name of the style
     * @param undefinedAttributes style attributes that are undefined
     */
    public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes, int lineSpacing, int density, String hyperlink,
            String styleName, boolean initDefaults, int undefinedAttributes)
    {
        super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes, lineSpacing, density, hyperlink,
                styleName, initDefaults);
        
        mUndefinedAttributes = undefinedAttributes;
    }

    public int getUndefinedAttributes()
    {
        return mUndefinedAttributes;
    }

    /**
     * Merges the given bits into the current mask through FontStyle.setStyles.
     * setUndefinedAttribute below instead replaces the whole mask.
     */
    public void setUndefinedAttributes(int attribute)
    {
        mUndefinedAttributes = FontStyle.setStyles(mUndefinedAttributes, attribute);
    }

    /**
     * Overwrites the mask with the low 12 bits of the argument, so 0x1F01 is stored as 0xF01.
     * Every style bit this class tests lies within that range.
     */
    public void setUndefinedAttribute(int attribute)
    {
        mUndefinedAttributes = (attribute & 0xfff);
    }

    public void clearUndefinedAttributes(int styles)
    {
        mUndefinedAttributes = FontStyle.clearStyles(mUndefinedAttributes, styles);
    }

    /**
     * Creates a new font
     */
    @Override
    protected FontInformation newInstance(String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes, int lineSpacing, int density, String hyperlink,
            String styleName)
    {
        // Passes false for initDefaults together with the current undefined mask, so copies made
        // through the superclass's newInstance keep the undefined bits.
        return new ExtendedFontInformation(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes,
                lineSpacing, density, hyperlink, styleName, false, mUndefinedAttributes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearChangedAttributes(FontData other)
    {
        // XOR yields exactly the style bits that differ. For example, own styles 3 (bold and
        // italic) against other styles 1 (bold) give 2, so italic becomes undefined. Bits already
        // undefined stay set because the result is ORed in. The comparison uses mAttributes as it
        // stands before the superclass call.
        if (mAttributes != other.getStyle()) {
            int tmp = mAttributes ^ other.getStyle();
            mUndefinedAttributes = (mUndefinedAttributes | tmp);
        }

        super.clearChangedAttributes(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearChangedAttributes(FontInformation other)
    {
        // Same merge of differing style bits as the FontData overload, here for a FontInformation
        // argument.
        if (mAttributes != other.getStyle()) {
            int tmp = mAttributes ^ other.getStyle();
            mUndefinedAttributes = (mUndefinedAttributes | tmp);
        }

        super.clearChangedAttributes(other);
    }

    private boolean hasUndefinedStyle(int attribute)
    {
        return FontStyle.hasStyle(mUndefinedAttributes, attribute);
    }

    /**
     * The literal bits used by these accessors are 1 bold, 2 italic, 4 underlined, 8 reversed, 32
     * subscript, 64 superscript, 256 strikeout, 1024 hidden and 2048 disable line breaks.
     */
    public boolean isUndefinedBold()
    {
        return hasUndefinedStyle(1);
    }

    public void setUndefinedBold(boolean value)
    {
        if (value) {
            setUndefinedAttributes(1);
        } else {
            clearUndefinedAttributes(1);
        }
    }

    public boolean isUndefinedItalic()
    {
        return hasUndefinedStyle(2);
    }

    public void setUndefinedItalic(boolean value)
    {
        if (value) {
            setUndefinedAttributes(2);
        } else {
            clearUndefinedAttributes(2);
        }
    }

    public boolean isUndefinedUnderlined()
    {
        return hasUndefinedStyle(4);
    }

    public void setUndefinedUnderlined(boolean value)
    {
        if (value) {
            setUndefinedAttributes(4);
        } else {
            clearUndefinedAttributes(4);
        }
    }

    public boolean isUndefinedStrikedOut()
    {
        return hasUndefinedStyle(256);
    }

    public void setUndefinedStrikedOut(boolean value)
    {
        if (value) {
            setUndefinedAttributes(256);
        } else {
            clearUndefinedAttributes(256);
        }
    }

    public boolean isUndefinedReversed()
    {
        return hasUndefinedStyle(8);
    }

    public void setUndefinedReversed(boolean value)
    {
        if (value) {
            setUndefinedAttributes(8);
        } else {
            clearUndefinedAttributes(8);
        }
    }

    public boolean isUndefinedSubscript()
    {
        return hasUndefinedStyle(32);
    }

    public void setUndefinedSubscript(boolean value)
    {
        if (value) {
            setUndefinedAttributes(32);
        } else {
            clearUndefinedAttributes(32);
        }
    }

    public boolean isUndefinedSuperscript()
    {
        return hasUndefinedStyle(64);
    }

    public void setUndefinedSuperscript(boolean value)
    {
        if (value) {
            setUndefinedAttributes(64);
        } else {
            clearUndefinedAttributes(64);
        }
    }

    public boolean isUndefinedHidden()
    {
        return hasUndefinedStyle(1024);
    }

    public void setUndefinedHidden(boolean value)
    {
        if (value) {
            setUndefinedAttributes(1024);
        } else {
            clearUndefinedAttributes(1024);
        }
    }

    public boolean isUndefinedDisableLinebreaks()
    {
        return hasUndefinedStyle(2048);
    }

    public void setUndefinedDisableLinebreaks(boolean value)
    {
        if (value) {
            setUndefinedAttributes(2048);
        } else {
            clearUndefinedAttributes(2048);
        }
    }

    /**
     * All four conditions must hold. For example, a zero mask with a point size of 0.0, a null
     * colour or a null font name still returns false.
     */
    public boolean isCompletelyDefined()
    {
        if (mUndefinedAttributes == 0 && (getPointSize() > 0.0) && (getColor() != null) && (getFontName() != null))
            return true;

        return false;
    }

    private int mUndefinedAttributes;

}
