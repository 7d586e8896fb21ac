package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Interface for font data (font and attributes).
 */

public interface FontData
{
	/** minimum fill density */
	public static final int MIN_FILL_DENSITY = 40;
	/** maximum fill density */
	public static final int MAX_FILL_DENSITY = 300;

	/**
	 * Get name property of font.
	 * @return name property
	 */
	public String getFontName();
	
	/**
	 * Get font family of font.
	 * @return font family
	 */
	public String getFontFamily();
	
	/**
	 * Get internal MText name of font.
	 * @return MText name
	 */
	public String getMTextName();
	
	/**
	 * Get resolved font name.
	 * @return font name description
	 */
	public String getResolvedFontName();
	
	/**
	 * Get point size of font.
	 * @return font point size
	 */
	public double getPointSize();
	
	/**
	 * Get point size of superscript portion of font.
	 * @return font point size
	 */
	public double getSuperscriptPointSize();

	/**
	 * Get width of given unicode character.
	 * @param pChar unicode character
	 * @return character width
	 */
	public int getCharWidth(char pChar);

	/**
	 * Get device space height of given unicode character.
	 * @param pChar unicode character
	 * @return device space character height
	 */
	public int getCharHeight(char pChar);

	/**
	 * Get device space descent below the baseline for given unicode character.
	 * @param pChar unicode character
	 * @return device space character descent
	 */
	public int getCharDescent(char pChar);

	/**
	 * Get device space ascent above the baseline.
	 * @return device space ascent
	 */
	public int getAscent();

	
	/**
	 * Get width of given unicode character for superscript font.
	 * @param pChar unicode character
	 * @return character width
	 */
	public int getSuperscriptCharWidth(char pChar);

	/**
	 * Check fill density of font.
	 * @return fill density (MIN_FILL_DENSITY...MAX_FILL_DENSITY)
	 */
	public int getFillDensity();
	
	/**
	 * Check bold attribute of font.
	 * @return <code>true</code> for bold font
	 */
	public boolean isBold();

	/**
	 * Check italic attribute of font.
	 * @return <code>true</code> for italic font
	 */
	public boolean isItalic();

	/**
	 * Check underlined attribute of font.
	 * @return <code>true</code> for underlined font
	 */
	public boolean isUnderlined();

	/**
	 * Get underline line-width.
	 * @return width of underline line
	 */
	public int getUnderlineWidth();

	/**
	 * Get underline vertical position relative to the baseline.
	 * @return underline position
	 */
	public int getUnderlinePosition();

	/**
	 * Check reversed attribute of font.
	 * @return <code>true</code> for reversed font
	 */
	public boolean isReversed();

	/**
	 * Check protected character attribute of font.
	 * @return <code>true</code> for protected character
	 */
	public boolean isProtected();
	
	/**
	 * Check subscript attribute of font.
	 * @return <code>true</code> for subscript font
	 */
	public boolean isSubscript();
	
	/**
	 * Check superscript attribute of font.
	 * @return <code>true</code> for superscript font
	 */
	public boolean isSuperscript();
	
	/**
	 * Check fixed-pitch attribute of font.
	 * @return <code>true</code> for fixed pitch font
	 */
	public boolean isFixedPitch();

	/**
	 * Check strikeout attribute of font.
	 * @return <code>true</code> for strikeout font
	 */
	public boolean isStrikeout();

	/**
	 * Get strikeout line-width.
	 * @return width of strikeout line
	 */
	public int getStrikeoutWidth();
	
	/**
	 * Get strikeout vertical position relative to the baseline.
	 * @return strikeout position
	 */
	public int getStrikeoutPosition();
	
	/**
	 * Check bookmark attribute of font.
	 * @return <code>true</code> for bookmark font
	 */
	public boolean isBookmark();

	/**
	 * Check disable-linebreaks attribute of font.
	 * @return <code>true</code> if line breaks are disabled for this font
	 */
	public boolean isDisableLinebreaks();

	/**
     * Get character style flag.
     * @return character style bits
     *   
     * @see FontConstants#F_BOLD
     * @see FontConstants#F_ITALIC
     * @see FontConstants#F_UNDERLINE
     * @see FontConstants#F_REVERSE
     * @see FontConstants#F_FIXED
     * @see FontConstants#F_PROTECT
     * @see FontConstants#F_SUBSCRIPT
     * @see FontConstants#F_SUPERSCRIPT
     * @see FontConstants#F_STRIKEOUT
	 */
	public int getStyle(); 

	/**
	 * Get font color.
	 * @return font color
	 */
	public Color getColor();

	/**
	 * Get font background color.
	 * @return character background color
	 */
	public Color getBackgroundColor();
	
	/**
	 * Get MText string for this font.
	 * @param pIndentation indentation
	 * @param pInline <code>true</code> to inline this font on changes
	 * @return MText string
	 */
	public String toMTextString(int pIndentation, boolean pInline);
	
	/**
	 * Check if the given Unicode character can be displayed using this font.
	 * @param pCh Unicode character to check
	 * @return <code>true</code> if character can be displayed with this font
	 */
	public boolean canDisplay(char pCh);

	/**
	 * Get original font information.
	 * @return font information
	 */
	public FontInformation getFontInformation();

	/**
	 * Get hidden attribute of font.
	 * @return <code>true</code> for hidden font
	 */
	public boolean isHidden();
	
	/**
	 * Check hyperlink for this font.
	 * @return <code>true</code> if a hyperlink is assigned to this font
	 */
	public boolean isHyperlink();
	
	/**
	 * Get hyperlink assigned to this font.
	 * @return hyperlink string or <code>null</code>
	 */
	public String getHyperlink();
	
	/**
	 * Get style name assigned to this font.
	 * @return style name or <code>null</code>
	 */
	public String getStyleName();
	
	/**
	 * Get font data with hyperlink. 
	 * @param pHyperlink hyperlink or <code>null</code> for no hyperlink
	 * @return font data with hyperlink
	 */
	public FontData getModifiedHyperlink(String pHyperlink);

	/**
	 * Get font data with style name. 
	 * @param pStyleName style name or <code>null</code> for no style name
	 * @return font data with style name 
	 */
	public FontData getModifiedStyleName(String pStyleName);
	
	/**
	 * Get cap height of this font.
	 * @return cap height
	 */
	public int getCapHeight();


	/**
	 * Get font data with modified font properties.
	 * @param pInfo font information instance for new font
	 * @param pFillDensity fill density to be used
	 * @return font data with changed properties
	 */
	public FontData getModified(FontInformation pInfo, int pFillDensity);

	/**
	 * Get font data with modified properties.
	 * @param pName font name property
	 * @param pFamily font family
	 * @param pMTextName MText-internal font name
	 * @param pSize font point size
	 * @param pStyle text style flags
	 * @param pCharSpacing char spacing
	 * @param pColor font color 
	 * @param pBgColor font background color 
	 * @param pFillDensity fill density
     * @param pCharSet character set
     * @param pHyperlink hyperlink assigned to font or <code>null</code>
     * @param pStyleName style name for font
     * 
	 * @return font data with changed properties
	 */
	public FontData getModified(String pName, String pFamily, String pMTextName, double pSize, int pStyle, int pCharSpacing, 
			Color pColor, Color pBgColor, int pFillDensity, int pCharSet, String pHyperlink, String pStyleName);

	/**
	 * Get new font data with changed font name properties.
	 * 
	 * @param pName new font name
	 * @param pFamily font family
	 * @param pMTextName MText-internal font name
	 * 
	 * @return modified font data object
	 */
	public FontData getModifiedName(String pName, String pFamily, String pMTextName);

	/**
	 * Get new font data with changed font size.
	 * @param pSize new font size
	 * 
	 * @return modified font data object
	 */
	public FontData getModifiedSize(double pSize);

	/**
	 * Get new font data with changed line spacing.
	 * @param pLineSpacing line spacing
	 * @return changed font data
	 */
	public FontData getModifiedLineSpacing(int pLineSpacing);
	
	/**
	 * Get new font data with changed font color.
	 * @param pColor new font color
	 * 
	 * @return modified font data object
	 */
	public FontData getModifiedColor(Color pColor);

	/**
	 * Get new font data with changed font background color.
	 * @param pBgColor new font background color
	 * 
	 * @return modified font data object
	 */
	public FontData getModifiedBgColor(Color pBgColor);

	/**
	 * Get new font data with changed font style.
	 * @param pMask bit mask defining affected style bits for modification
	 * @param pStyle new style bits, set at bit mask position
	 * 
	 * @return modified font data object
	 */
	public FontData getModifiedStyle(int pMask, int pStyle);

	/**
	 * Get new font data with default variable style attributes.
	 */
	public FontData getModifiedDefault();
	
	/**
	 * Get vertical line spacing for given character.
	 * @param pChar character for leading check
	 * @return line spacing
	 */
	public int getCharLeading(char pChar);
	
	/**
	 * Get spacing needed between two lines of this font.
	 */
	public int getLineSpacing();

	/**
	 * Get vertical baseline offset for superscript text.
	 * @param pAscent ascent of normal font (not superscript version) 
	 * @return superscript vertical baseline offset from normal font's baseline
	 */
	public int getSuperscriptBaseline(int pAscent);
	
	/**
	 * Get vertical baseline offset for subscript text.
	 * @param pAscent ascent of normal font (not subscript version) 
	 * @return subscript vertical baseline offset from normal font's baseline
	 */
	public int getSubscriptBaseline(int pAscent);
	
	/**
	 * Get width of given string, using this font.
	 * @param pText text to be checked
	 * @return string width in pixels
	 */
	public int getStringWidth(String pText);
	
	/**
	 * Check if two fonts are equal.
	 * @param pFont font to be compared
	 * @param pIgnoreName if <code>true</code> the font name is ignored for comparison
	 * @return <code>true</code> if equal
	 */
	public boolean equals(FontData pFont, boolean pIgnoreName);
}
