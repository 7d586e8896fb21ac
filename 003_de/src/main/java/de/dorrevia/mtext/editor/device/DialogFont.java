/*
 * Immutable value object describing a dialog font by name, family, point size and a FontStyle bit
 * set. The style queries each test one bit of the stored attribute value through
 * FontStyle.hasStyle, and the int given to the constructor is kept as given, without masking.
 * Equality compares all four fields. The hash uses only the attributes, the family and the integer
 * part of the size, so fonts that are equal always hash alike.
 */
package de.dorrevia.mtext.editor.device;

/**
 * Represents a font to be used in a dialog.
 */
public class DialogFont
{
    private final String mFontName;
    private final String mFontFamily;
    private final double mPointSize;
    /**
     * Bit set of FontStyle.FONT_STYLE_* flags; for example 0x0101 means bold plus strikeout.
     * getStyle returns it unchanged.
     */
    private final int mAttributes;
    
    public DialogFont(String fontName, String fontFamily, double pointSize, int attributes)
    {
        mFontName = fontName;
        mFontFamily = fontFamily;
        mPointSize = pointSize;
        mAttributes = attributes;
    }
    
    public String getFontName()
    {
        return mFontName;
    }
    
    public String getFontFamily()
    {
        return mFontFamily;
    }
    
    public double getPointSize()
    {
        return mPointSize;
    }
    
    public boolean isBold()
    {
        return hasStyle(FontStyle.FONT_STYLE_BOLD);
    }
    
    public boolean isItalic()
    {
        return hasStyle(FontStyle.FONT_STYLE_ITALIC);
    }
    
    public boolean isUnderlined()
    {
        return hasStyle(FontStyle.FONT_STYLE_UNDERLINED);
    }
    
    public boolean isStrikeout()
    {
        return hasStyle(FontStyle.FONT_STYLE_STRIKEOUT);
    }
    
    public int getStyle()
    {
        return mAttributes;
    }
    
    private boolean hasStyle(int attribute)
    {
        return FontStyle.hasStyle(mAttributes, attribute);
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAttributes;
        result = prime * result + (mFontFamily == null ? 0 : mFontFamily.hashCode());
        // The cast truncates toward zero, so sizes 10.2 and 10.9 both add 10. Fonts that differ
        // only in the size fraction share a hash but still compare unequal.
        result = prime * result + (int)mPointSize;
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DialogFont other = (DialogFont)obj;
        if (mAttributes != other.mAttributes)
        {
            return false;
        }
        if (mFontFamily == null)
        {
            if (other.mFontFamily != null)
            {
                return false;
            }
        }
        else if (!mFontFamily.equals(other.mFontFamily))
        {
            return false;
        }
        if (mFontName == null)
        {
            if (other.mFontName != null)
            {
                return false;
            }
        }
        else if (!mFontName.equals(other.mFontName))
        {
            return false;
        }
        // Comparing the raw bits rather than using == makes NaN equal to NaN and treats 0.0 and
        // -0.0 as different sizes.
        if (Double.doubleToLongBits(mPointSize) != Double.doubleToLongBits(other.mPointSize))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString()
    {
        // Only bold, italic, underlined and strikeout are written out. A 12-point font named Serif
        // with attributes 0x0003 gives "Font Serif 12.0 bold italic". The family and the other
        // flags are not shown.
        StringBuffer result = new StringBuffer("Font ");
        result.append(getFontName());
        result.append(' ');
        result.append(getPointSize());
        if (isBold())
        {
            result.append(" bold");
        }
        if (isItalic())
        {
            result.append(" italic");
        }
        if (isUnderlined())
        {
            result.append(" underlined");
        }
        if (isStrikeout())
        {
            result.append(" strikeout");
        }
        return result.toString();
    }
}
