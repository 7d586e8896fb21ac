/*
 * Immutable font descriptions built on a shared FontInformation record, with the platform-specific
 * width and density measurement left to subclasses. Each getModified variant works out the new
 * attributes from the current font, falling back to current values where arguments are null or
 * non-positive. It then hands them to newInstance, which returns this font when nothing changes
 * and otherwise asks the FontManager for a matching font. Character widths come from a 256-slot
 * cache that subclasses fill through updateCharInfo and cacheCharWidth. The class also writes the
 * font as an mtext FON command.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;

import java.util.Arrays;

/**
 * Subclasses supply calculateFillDensity and updateCharInfo, and getCharWidth depends on
 * updateCharInfo storing the width of the requested character through cacheCharWidth.
 */
public abstract class GenericFontDataImpl implements FontData {
    
    protected static final int CHAR_WIDTH_BUFFER_SIZE = 256;
    protected final FontInformation mFontInformation;
    private final FontManager mFontManager;
    /**
     * A snapshot of mFontInformation's hash, taken in the constructor or in updateHashCode, so
     * hashCode stays stable even if the record is changed later.
     */
    private int mHashCode;
    /**
     * Zero means no density has been calculated yet; getFillDensity fills it in lazily.
     */
    private int mFontDensity = 0;
    /**
     * Parallel to mRecentChars: the slot for a character holds its width only while mRecentChars
     * holds that same character.
     */
    protected final int[] mRecentCharWidths;
    protected final int[] mRecentChars;
    
    public GenericFontDataImpl(FontManager fontManager,
            String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes,
            int lineSpacing, int density, String hyperlink, String styleName) {
        this(fontManager, createFontInformation(fontManager, fontName, fontFamily, mtextName, pointSize, color, bgColor,
                attributes, lineSpacing, density, hyperlink, styleName));
    }
    
    /**
     * The hash is taken before anything else can change the record. Each cache slot starts at
     * Integer.MIN_VALUE, which can never equal a char value (0 to 65535), so the first lookup of
     * any character misses.
     */
    protected GenericFontDataImpl(FontManager fontManager, FontInformation fontInformation) {
        mFontManager = fontManager;
        mFontInformation = fontInformation;
        updateHashCode();
        mRecentCharWidths = new int[CHAR_WIDTH_BUFFER_SIZE];
        mRecentChars = new int[CHAR_WIDTH_BUFFER_SIZE];
        Arrays.fill(mRecentChars, Integer.MIN_VALUE);
    }
        
    protected void updateHashCode() {
        mHashCode = mFontInformation.hashCode();
    }
    
    protected static FontInformation createFontInformation(FontManager fontManager,
            String fontName, String fontFamily, String mtextName, double pointSize,
            Color color, Color bgColor, int attributes,
            int lineSpacing, int density, String hyperlink, String styleName)
    {
        return new FontInformation(fontName, fontFamily, mtextName, pointSize,
                color, bgColor, attributes, lineSpacing, density, hyperlink, styleName, true);
    }
    
    protected FontData newInstance(String fontName, String fontFamily, String mtextName, double pointSize,
            int lineSpacing, int newDensity, Color color, Color bgColor, int attributes, 
            String hyperlink, String styleName) {
        // These nested checks return this only when every attribute matches. The null fallbacks
        // below run only after this test, so a null name, colour or a null style name that differs
        // from the current one always leads to a new lookup.
        if (getStyle() == attributes) {
            if (getFontName().equals(fontName)) {
                if (getFontFamily().equals(fontFamily)) {
                    if (getMTextName().equals(mtextName)) {
                        if (getPointSize() == pointSize) {
                            if (getLineSpacing() == lineSpacing) {
                                if (getFillDensity() == newDensity) {
                                    if (getColor().equals(color) && getBackgroundColor().equals(bgColor)) {
                                        if (getHyperlink() != null && getHyperlink().equals(hyperlink) 
                                                || hyperlink == null && getHyperlink() == null) {
                                            if (getStyleName() != null && getStyleName().equals(styleName) 
                                                    || styleName == null && getStyleName() == null) {
                                                return this;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        FontInformation font = new FontInformation();
        if (fontName == null) fontName = getFontName();
        if (fontFamily == null) fontFamily = getFontFamily();
        if (mtextName == null) mtextName = getMTextName();
        font.setFontNames(fontName, fontFamily, mtextName);
        // A size of zero or less keeps the current size.
        font.setPointSize(pointSize <= 0 ? getPointSize() : pointSize);
        int density;
        // A density from 40 to 300 is taken as given. Otherwise the current density is kept only
        // if the size is negative or unchanged and the name is the same. For example, a density of
        // 0 with the same name and size keeps the current density, while a new name resets it to
        // 0.
        if (newDensity >= 40 && newDensity <= 300) {
            density = newDensity;
        }
        else if ((pointSize < 0 || pointSize == getPointSize()) && fontName.equals(getFontName())) {
            density = getFillDensity();
        }
        else {
            density = 0;
        }
        font.setDensity(density);
        if (color == null) font.setColor(getColor());
        else font.setColor(color);
        if (bgColor == null) font.setBackgroundColor(getBackgroundColor());
        else font.setBackgroundColor(bgColor);
        font.setStyle(attributes);
        font.setLineSpacing(lineSpacing);
        font.setHyperlink(hyperlink);
        font.setStyleName(styleName);
        // The manager decides which instance to return for the assembled description.
        return mFontManager.getFont(font);
    }

    @Override
    public String getFontName() {
        return mFontInformation.getFontName();
    }

    @Override
    public String getFontFamily() {
        return mFontInformation.getFontFamily();
    }

    @Override
    public String getMTextName() {
        return mFontInformation.getMTextName();
    }

    @Override
    public double getPointSize() {
        return mFontInformation.getPointSize();
    }

    @Override
    public int getLineSpacing() {
        return mFontInformation.getLineSpacing();
    }

    @Override
    public boolean isBold() {
        return mFontInformation.isBold();
    }

    @Override
    public boolean isItalic() {
        return mFontInformation.isItalic();
    }

    @Override
    public boolean isReversed() {
        return mFontInformation.isReversed();
    }

    @Override
    public boolean isUnderlined() {
        return mFontInformation.isUnderlined();
    }

    @Override
    public boolean isHidden() {
        return mFontInformation.isHidden();
    }

    @Override
    public boolean isHyperlink() {
        return mFontInformation.isHyperlink();
    }

    @Override
    public String getHyperlink() {
        return mFontInformation.getHyperlink();
    }

    @Override
    public String getStyleName() {
        return mFontInformation.getStyleName();
    }
    
    @Override
    public FontData getModifiedHyperlink(String newLink) {
        // A null link counts as equal only to a missing link; in that case no new font is built.
        if (newLink == null && getHyperlink() == null 
                || newLink != null && newLink.equals(getHyperlink())) 
        {
            return this;
        }
        return newInstance(getFontName(), getFontFamily(), getMTextName(),
            getPointSize(), getLineSpacing(), getFillDensity(), getColor(),
            getBackgroundColor(), getStyle(), newLink, getStyleName());
    }
    
    @Override
    public FontData getModifiedStyleName(String styleName) {
        if (styleName == null && getStyleName() == null 
                || styleName != null && styleName.equals(getStyleName())) 
        {
            return this;
        }
        return newInstance(getFontName(), getFontFamily(), getMTextName(),
            getPointSize(), getLineSpacing(), getFillDensity(), getColor(),
            getBackgroundColor(), getStyle(), getHyperlink(), styleName);
    }

    @Override
    public int getStyle() {
        return mFontInformation.getStyle();
    }

    @Override
    public boolean isProtected() {
        return mFontInformation.isProtected();
    }

    @Override
    public boolean isFixedPitch() {
        return mFontInformation.isFixedPitch();
    }

    @Override
    public boolean isBookmark() {
        return mFontInformation.isBookmark();
    }

    @Override
    public boolean isDisableLinebreaks() {
        return mFontInformation.isDisableLinebreaks();
    }

    @Override
    public boolean isStrikeout() {
        return mFontInformation.isStrikeout();
    }

    @Override
    public FontData getModified(
        String newFontName, String newFontFamily, String newMTextName, double newSize, 
        int newLineSpacing, int newDensity, Color newColor, Color newBgColor,
        int addStyle, int removeStyle, String hyperlink, String styleName)
    {
        final String fontName = newFontName == null ? getFontName() : newFontName;
        final String fontFamily = newFontFamily == null ? getFontFamily() : newFontFamily;
        final String mtextName = newMTextName == null ? getMTextName() : newMTextName;
        final Color color = newColor == null ? getColor() : newColor;
        final Color bgColor = newBgColor == null ? getBackgroundColor() : newBgColor;
        // Only a negative size means keep the current size; a size of 0 is passed through, and
        // newInstance then replaces it with the current size.
        final double fontSize = newSize < 0 ? getPointSize() : newSize;
        final int density;
        // A density below 40 is kept only when the size and font name are unchanged, and is
        // otherwise reset to 0. Values of 40 and above are passed as given, and newInstance checks
        // them against the 40 to 300 range.
        if (newDensity < 40) {
            if (newSize < 0 || newSize == getPointSize()) {
                if (fontName.equals(getFontName())) {
                    density = getFillDensity();
                }
                else {
                    density = 0;
                }
            }
            else {
                density = 0;
            }
        }
        else {
            density = newDensity;
        }
        final int lineSpacing;
        // A negative size keeps the current line spacing even if a new spacing was given. Without
        // a given spacing, a new size yields a default spacing from size times ten; for example,
        // 12pt passes 120 to mtextLineSpacingToTwips.
        if (newLineSpacing <= 0) {
            if (newSize < 0) {
                lineSpacing = getLineSpacing();
            }
            else {
                lineSpacing = Constants.mtextLineSpacingToTwips((int) (fontSize * 10));
            }
        }
        else {
            if (newSize < 0) {
                lineSpacing = getLineSpacing();
            }
            else {
                lineSpacing = newLineSpacing;
            }
        }
        int style = FontStyle.setStyles(getStyle(), addStyle);
        // Subtracting from 0xFFFF clears the bits in removeStyle and also drops any bit above the
        // low sixteen. For example, removing 0x0002 masks with 0xFFFD.
        style = style & (0xFFFF - removeStyle);
        return newInstance(fontName, fontFamily, mtextName, fontSize, lineSpacing,
                density, color, bgColor, style, hyperlink, styleName);
    }
    
    @Override
    public FontData getModified(FontInformation changeFont, int changeStyles)
    {
        // The style bits named in changeStyles are split by what changeFont has. For a changeFont
        // style of 0b01 and changeStyles of 0b11, bit 0b01 is set and bit 0b10 is removed. Bits
        // outside changeStyles stay as they are.
        int setStyles = changeFont.getStyle() & changeStyles;
        int removeStyles = ~changeFont.getStyle() & changeStyles;
        return getModified(
            changeFont.getFontName(), changeFont.getFontFamily(), changeFont.getMTextName(),
            changeFont.getPointSize(), changeFont.getLineSpacing(), changeFont.getDensity(), 
            changeFont.getColor(), changeFont.getBackgroundColor(),
            setStyles, removeStyles, changeFont.getHyperlink(), getStyleName());
    }
    
    @Override
    public Color getColor() {
        return mFontInformation.getColor();
    }

    @Override
    public Color getBackgroundColor() {
        return mFontInformation.getBackgroundColor();
    }

    @Override
    public FontData getModifiedColor(Color newColor) {
        final Color color = newColor == null ? getColor() : newColor;
        if (color.equals(getColor())) return this;
        return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(),
                getLineSpacing(), getFillDensity(), color, getBackgroundColor(), getStyle(),
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedBgColor(Color newColor) {
        final Color bgColor = newColor == null ? getBackgroundColor() : newColor;
        if (bgColor.equals(getBackgroundColor())) return this;
        return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(),
                getLineSpacing(), getFillDensity(), getColor(), bgColor, getStyle(),
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedName(String newFontName, String newFontFamily, String newMTextName) {
        final String fontName = newFontName == null ? getFontName() : newFontName;
        final String fontFamily = newFontFamily == null ? getFontFamily() : newFontFamily;
        final String mtextName = newMTextName == null ? getMTextName() : newMTextName;
        if (fontName.equals(getFontName()) && fontFamily.equals(getFontFamily()) 
                && mtextName.equals(getMTextName()))
        {
            return this;
        }
        // The density of 0 makes newInstance reset the density unless the font name itself stays
        // the same.
        return newInstance(fontName, fontFamily, mtextName, getPointSize(),
                getLineSpacing(), 0, getColor(), getBackgroundColor(), getStyle(),
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedSize(double newSize) {
        final double oldSize = getPointSize();
        if (oldSize == newSize) return this;
        final double size = newSize <= 0 ? oldSize : newSize;
        // Line spacing scales with the size and is truncated; for example, 10pt with spacing 200
        // becomes 240 at 12pt. A size of zero or less keeps the old size, so the ratio is 1.
        int lineSpacing = (int) (getLineSpacing() * (size / oldSize));
        return newInstance(getFontName(), getFontFamily(), getMTextName(), size,
                lineSpacing, 0, getColor(), getBackgroundColor(), getStyle(),
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedLineSpacing(int newLineSpacing) {
        final int oldLineSpacing = getLineSpacing();
        if (oldLineSpacing == newLineSpacing) return this;
        final int lineSpacing = newLineSpacing <= 0 ? oldLineSpacing : newLineSpacing;
        return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(),
                lineSpacing, 0, getColor(), getBackgroundColor(), getStyle(),
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedStyle(final int addStyle, final int removeStyle) {
        final int oldStyle = getStyle();
        // Plain OR is used here, unlike getModified, and the result is compared with the old style
        // so that unchanged requests return this.
        int style = oldStyle | addStyle;
        style = style & (0xFFFF - removeStyle);
        if (oldStyle == style) return this;
        return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(),
                getLineSpacing(), 0, getColor(), getBackgroundColor(), style,
                getHyperlink(), getStyleName());
    }

    @Override
    public FontData getModifiedDefault() {
        // Returns this only for a style of 0 with black text, and only when the record's hash
        // still matches the snapshot in mHashCode. Any change to the shared record that alters its
        // hash forces a fresh lookup.
        if (getStyle() == 0 && Color.BLACK.equals(getColor())) {
            if (mHashCode == mFontInformation.hashCode()) {
                return this;
            }
        }
        return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(),
                getLineSpacing(), 0, Color.BLACK, null, isFixedPitch()? 512 : 0, null, null);
    }
    
    @Override
    public String toString() {
        return mFontInformation.toString();
    }

    @Override
    public int getFillDensity() {
        // A stored density from 40 to 300 wins. Otherwise the calculated value is cached in
        // mFontDensity and written back into the record, so later calls take the first branch. If
        // the calculation returns 0, it is repeated on every call.
        int result = mFontInformation.getDensity();
        if (result >= 40 && result <= 300) return result;
        if (mFontDensity == 0) {
            mFontDensity = calculateFillDensity();
            mFontInformation.setDensity(mFontDensity);
        }
        return mFontDensity;
    }
    
    /**
     * Calculate the fill density factor, used when the font information
     * does not provide a density within the valid range.
     * 
     * @return the fill density factor.
     */
    public abstract int calculateFillDensity();

    @Override
    public boolean equals(FontData other, boolean compareAttributes) {
        if (other == this) return true;
        if (other == null) return false;
        if (other instanceof GenericFontDataImpl) {
            return mFontInformation.equals(((GenericFontDataImpl) other).mFontInformation, compareAttributes);
        }
        else {
            // Fonts of other implementations are copied into a FontInformation so that both sides
            // are compared by the same FontInformation.equals.
            FontInformation fi = new FontInformation(other);
            return mFontInformation.equals(fi, compareAttributes);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // Full comparison includes attributes, while hashCode uses the cached snapshot.
        if (other instanceof FontData) return equals((FontData) other, true);
        return false;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }
    
    @Override
    public boolean isSubscript() {
        return mFontInformation.isSubscript();
    }
    @Override
    public boolean isSuperscript() {
        return mFontInformation.isSuperscript();
    }

    @Override
    public int getSuperscriptBaseline(int normalBaseline) {
        // Raises the baseline by half of the line spacing minus the descent of a space; with
        // spacing 240 and descent 40 the baseline moves up 100.
        return normalBaseline - (getLineSpacing() - getCharDescent(' ')) / 2;
    }

    @Override
    public int getSubscriptBaseline(int normalBaseline) {
        // Lowers the baseline by 14 percent of the point size in twips; 10pt is 200 twips, so it
        // moves down 28.
        return normalBaseline + (int) (Constants.pointToTwips(getPointSize()) * 0.14);
    }

    @Override
    public int getSuperscriptCharWidth(char c) {
        return isFixedPitch() ? getCharWidth(c) : getCharWidth(c) / 2;
    }

    @Override
    public double getSuperscriptPointSize() {
        return getPointSize() * 0.5;
    }
    
    @Override
    public String toMTextString(int fontNr, boolean inline) {
        StringBuffer fontCmd = new StringBuffer(MTextCommand.FON.getValue());
        fontCmd.append(' ');
        final String fontName = getMTextName();
        // Names containing a blank are wrapped in single quotes, as in 'My Font'. A whole-number
        // size is written without a fraction, so 12.0 becomes 12 while 10.5 stays as is.
        boolean blank = fontName.indexOf(' ') > -1;
        if (blank) fontCmd.append('\'');
        fontCmd.append(fontName);
        if (blank) fontCmd.append('\'');
        fontCmd.append(',');
        final double fontSize = getPointSize();
        if ((int) fontSize == fontSize) fontCmd.append((int) fontSize);
        else fontCmd.append(fontSize);
        if (inline) fontCmd.append(",INLINE");
        else if (isFixedPitch()) fontCmd.append(",OFF");
        else fontCmd.append(",ON");
        fontCmd.append(',');
        int fw = getFillDensity();
        // When no usable density exists, a value is chosen from the truncated point size. For
        // example, 12pt gives 106, sizes below 8 give 165, and sizes above 17 give 70.
        if (fw < 40) {
            int psz = (int) getPointSize(); 
            switch (psz) {
            case 17:
                fw = 75;
                break;
            case 16:
                fw = 79;
                break;
            case 15:
                fw = 85;
                break;
            case 14:
                fw = 91;
                break;
            case 13:
                fw = 98;
                break;
            case 12:
                fw = 106;
                break;
            case 11:
                fw = 115;
                break;
            case 10:
                fw = 127;
                break;
            case 9:
                fw = 141;
                break;
            case 8:
                fw = 159;
                break;
            default:
                if (psz < 8) {
                    fw = 165;
                }
                else {
                    fw = 70;
                }
            }
        }
        fontCmd.append(fw);
        fontCmd.append(',');
        // Line spacing is stored in twips and converted back to mtext units for the command, which
        // ends with F and the font number.
        fontCmd.append(Constants.twipsToMTextLineSpacing(getLineSpacing()));
        fontCmd.append(',');
        fontCmd.append('F');
        fontCmd.append(fontNr);
        return fontCmd.toString();
    }

    protected void cacheCharWidth(char c, int width) {
        // the low byte of the character selects the cache slot
        int idx = (byte) c;
        idx += -Byte.MIN_VALUE;
        mRecentChars[idx] = c;
        mRecentCharWidths[idx] = width;
    }

    protected abstract void updateCharInfo(char c);

    @Override
    public int getCharWidth(char c) {
        // Fixed-pitch fonts skip the cache entirely and use one constant width.
        if (isFixedPitch()) {
            return Constants.FIXED_PITCH_FONT_WIDTH;
        }
        else {
            int idx = (byte) c;
            idx += -Byte.MIN_VALUE;
            if (mRecentChars[idx] == c) {
                return mRecentCharWidths[idx];
            }
            else {
                // On a miss, the slot is read again right after updateCharInfo, so the subclass
                // has to store this character's width there.
                updateCharInfo(c);
                return mRecentCharWidths[idx];
            }
        }
    }

    @Override
    public FontInformation getFontInformation() {
        return mFontInformation;
    }
    
    @Override
    public int getUnderlineWidth() {
        // The line thickness is a quarter of the descent of 'y'; strikeout uses the same
        // thickness.
        return getCharDescent('y') / 4;
    }
    
    @Override
    public int getStrikeoutWidth() {
        return getUnderlineWidth();
    }
    
    @Override
    public int getStrikeoutPosition() {
        // A third of the height of 'H'. For superscript or subscript it is scaled by
        // getSuperscriptPointSize over the point size, which halves it.
        int result = getCharHeight('H') / 3;
        if (isSuperscript() || isSubscript()) {
            double d = getSuperscriptPointSize() / getPointSize();
            result = (int) (result * d);
        }
        return result;
    }
    
    @Override
    public int getUnderlinePosition() {
        // Half of the descent of 'H'.
        return getCharDescent('H') / 2;
    }
}
