/*
 * Immutable value describing the font used for dialogs and controls: a name, a family, a point
 * size and a style bit set. The style bits use the FontStyle flags, and the is* queries test
 * single bits through FontStyle.hasStyle. equals and hashCode let two separately built instances
 * with the same values be treated as one font, for example as a map key.
 */
package de.dorrevia.mtext.editor.device;

/** Font attributes of font used for dialogs/controls */
public class DialogFont {
    private final String mFontName;
    private final String mFontFamily;
    private final double mPointSize;
    /**
     * Bit set of FontStyle flags, stored as given by the constructor without masking.
     */
    private final int mAttributes;
    
    public DialogFont(String fontName, String fontFamily, double pointSize, int style) {
        this.mFontName = fontName;
        this.mFontFamily = fontFamily;
        this.mPointSize = pointSize;
        this.mAttributes = style;
    }

    public String getFontName() {
        return this.mFontName;
    }
    
    public String getFontFamily() {
        return this.mFontFamily;
    }
    
    public double getPointSize() {
        return this.mPointSize;
    }
    
    public boolean isBold() {
    	return hasStyle(FontStyle.FONT_STYLE_BOLD);
    }

    public boolean isItalic() {
    	return hasStyle(FontStyle.FONT_STYLE_ITALIC);
    }

    public boolean isUnderlined() {
    	return hasStyle(FontStyle.FONT_STYLE_UNDERLINED);
    }

    public boolean isStrikeout() {
    	return hasStyle(FontStyle.FONT_STYLE_STRIKEOUT);
	}
    
    public int getStyle() {
    	return mAttributes;
    }
    
    private boolean hasStyle(int attribute) {
    	return FontStyle.hasStyle(mAttributes, attribute);
    }

    /** calculate hash code */
    public int hashCode() {
        // Combines style, family and point size. The name is left out, which is consistent with
        // equals, since equal fonts have equal families. The size is truncated to an int, so 10.2
        // and 10.7 give the same hash but are not equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.mAttributes;
        result = prime * result + ((this.mFontFamily == null) ? 0 : this.mFontFamily.hashCode());
        result = prime * result + (int) this.mPointSize;
        return result;
    }

    /** check for equality */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final DialogFont other = (DialogFont) obj;
        // All four fields must match, and a null name or family only matches null. Point sizes are
        // compared by their bit patterns, so 0.0 and -0.0 differ.
        if (this.mAttributes != other.mAttributes)
            return false;
        if (this.mFontFamily == null) {
            if (other.mFontFamily != null)
                return false;
        } else if (!this.mFontFamily.equals(other.mFontFamily))
            return false;
        if (this.mFontName == null) {
            if (other.mFontName != null)
                return false;
        } else if (!this.mFontName.equals(other.mFontName))
            return false;
        if (Double.doubleToLongBits(this.mPointSize) != Double.doubleToLongBits(other.mPointSize))
            return false;
        return true;
    }

    /** convert to description string */
    public String toString() {
        // Builds name, size and the set style words in a fixed order. For example, a bold 10-point
        // "Sans" font prints as "Font Sans 10.0 bold".
        final StringBuffer result = new StringBuffer("Font ");
        result.append(getFontName());
        result.append(' ');
        result.append(getPointSize());
        if (isBold()) {
            result.append(" bold");
        }
        if (isItalic()) {
            result.append(" italic");
        }
        if (isUnderlined()) {
            result.append(" underlined");
        }
        if (isStrikeout()) {
            result.append(" strikeout");
        }
        return result.toString();
    }
}
