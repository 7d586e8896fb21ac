package de.dorrevia.mtext.tonic.resource.font;

/**
 * {@code FontMetrics} provides information about the size of the whole font and
 * per given glyph with specified font size.
 * <p>
 * 
 * <li>{@link #getAscent}</li>
 * <li>{@link #getDescent}</li>
 * <li>{@link #getLeading}</li>
 * 
 *
 */
public interface FontMetrics {
    /**
     * Value reported by getCharWidth for an unavailable character. The implementations here return
     * the literal -1 rather than this constant, so the two must stay equal. All size getters scale
     * linearly with fontSize. FontMetricData stores units per 1000 and truncates, so at tiny sizes
     * a positive width can come out as 0 instead of -1, for example 556 at size 1.
     */
    int CHAR_WIDTH_UNAVAILABLE = -1;
    /**
     * Unambiguous font identifier.
     * <p>
     * Font name as it was used during {@code FontMetrics} creation.
     * 
     * @return font name.
     */
    String getFontFamily();
    
    /**
     * Width of the specified glyph if available.
     * 
     * @return advance width of the glyph according to the font size or -1 if
     *         {@code char} is not available
     */
    int getCharWidth(char c, int fontSize);
    
    /**
     * The default character width.
     * 
     * @return the advance width of the glyph according to the font size
     */
    int getDefaultCharWidth(char c, int fontSize);
    
    /**
     * The vertical distance of the top character with an ascender from the baseline.
     * 
     * @param fontSize font size to use for the calculation
     * @return vertical distance
     */
    int getAscent(int fontSize);
    
    /**
     * The vertical distance of the bottom character with a descender from the baseline.
     * 
     * @param fontSize font size to use for the calculation
     * @return vertical distance
     */
    int getDescent(int fontSize);
    
    /**
     * The vertical distance from the baseline of the bottom of one line to the top
     * of the next line.
     * 
     * @param fontSize font size to use for the calculation
     * @return leading distance of the font according to the font size
     */
    int getLeading(int fontSize);
    
    /**
     * Line height of the font for rendering text.
     * 
     * @param fontSize font size to use for the calculation
     * @return height of the line with descenders depending on the used fontSize
     */
    int getLineHeight(int fontSize);
    
    /**
     * The offset of an underline from the baseline depending on the used <code>fontSize</code>.
     * 
     * @param fontSize font size to use for the calculation
     * @return absolute vertical distance of underline to baseline
     */
    int getUnderlineOffset(int fontSize);
    
    /**
     * The thickness of an underline depending on the used <code>fontSize</code>.
     * 
     * @param fontSize font size to use for the calculation
     * @return thickness of underline in Units
     */
    int getUnderlineThickness(int fontSize);
    
    /**
     * Indicates if the font supports the given character.
     * <p>
     * On some implementations this might trigger the retrieval of the requested character's code page
     * if it is not yet known.
     * 
     * @param c requested character to check
     * 
     * @return {@code 1} if the character is supported by the font or {@code 0} if the font
     *          does not support that character. Returns {@code -1} if the state can't be determined until 
     *          the metrics instance is updated with the correct information. 
     */
    int hasChar(char c);
    
    /**
     * Indicates if the font is a PDF Base 14 Font supported by every PDF reader.
     * 
     * @return <code>true</code> in case of a PDF Base 14 font, <code>false</code> otherwise 
     */
    boolean isBase14Font();
}
