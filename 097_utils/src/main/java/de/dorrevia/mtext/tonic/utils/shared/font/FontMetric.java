package de.dorrevia.mtext.tonic.utils.shared.font;

import java.util.List;

/**
 * Represents the widths of characters related to a font.
 */
public interface FontMetric {

	/**
	 * Defines the current version.
	 */
	String VERSION = ".4";

	/**
	 * @return The font family that character widths are present 
	 */
	String getFontFamily();

	/**
	 * @return The default char width if character is not included within 'charWidths'.
	 */
	int getDefaultCharWidth();

	/**
	 * @return Distance between baseline and highest ascender.
	 */
	int getAscent();

	/**
	 * @return Distance between baseline and lowest descender.
	 */
	int getDescent();

	/**
	 * @return A general suggestion for height of lines between baselines.
	 */
	int getLeading();

	/**
	 * Returns an underline position offset (relative to the baseline) suggested by this font.
	 */
	int getUnderlineOffset();

	/**
	 * Returns an underline thickness suggested by this font.
	 */
	int getUnderlineThickness();

	/**
	 * @return All characters for which the 'charWidth' at same position contains a width entry.
	 */
	String getChars();

	/**
	 * @return All width entries for characters within 'chars'.
	 */
	List<Integer> getCharWidths();

	/**
	 * @return The unicode range.
	 */
	int getUnicodeRange();

	/**
	 * Sets the font family of font metric.
	 * 
	 * @param fontFamily
	 */
	void setFontFamily(String fontFamily);

	/**
	 * Applies to characters missing from chars; chars and charWidths pair by position, so change
	 * both together.
	 */
	void setDefaultCharWidth(int defaultCharWidth);

	/**
	 * Ascent and descent are distances measured from the baseline.
	 */
	void setAscent(int ascent);

	void setDescent(int descent);

	/**
	 * Suggested distance between baselines of successive lines.
	 */
	void setLeading(int leading);

	/**
	 * Offset is relative to the baseline.
	 */
	void setUnderlineOffset(int underlineOffset);

	/**
	 * Suggested underline thickness for this font.
	 */
	void setUnderlineThickness(int underlineThickness);

	/**
	 * Sets associated characters related to 'charWidths'.
	 */
	void setChars(String chars);

	/**
	 * Sets the char widths related to 'chars'.
	 * 
	 * @param charWidths
	 */
	void setCharWidths(List<Integer> charWidths);

	/**
	 * Sets the unicode range.
	 * 
	 * @param unicodeRange
	 */
	void setUnicodeRange(int unicodeRange);
}
