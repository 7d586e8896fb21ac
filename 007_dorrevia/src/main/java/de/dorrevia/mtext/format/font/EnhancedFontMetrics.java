package de.dorrevia.mtext.format.font;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.fop.fonts.FontUtil;

/**
 * Enhanced font metrics.<br>
 * Methods contained in this interface are needed on top of FOP's FontMetrics so that MText can use the same interface for fonts, no matter whether
 * they came from FOP's font sources or from awt fonts.
 */
public interface EnhancedFontMetrics extends FontUtil.CharProvider {
	/**
	 * The font size is ignored here, so the answer is always that of hasChar(char).
	 * Implementations can override this overload to make coverage depend on size.
	 */
	default boolean hasChar(char charValue, int fontSize) {
		return hasChar(charValue);
	}
	
	/**
	 * Retrieve the font name.
	 * @return The font name.
	 */
	String getFontName();
	
	/**
	 * Check whether this an italic font.
	 * @return {@code true} in case of an italic font. {@code false} in case of a non-italic font.
	 */
	boolean isItalic();
	
	/**
	 * Retrieve the italic angle.
	 * @return The italic angle - or {@code null} if an italic angle is meaningless in that context.
	 */
	Float getItalicAngle();
	
	/**
	 * Check whether this font has an according char.
	 * @param charValue The desired char to check for.
	 * @return {@code true} for a matching char. {@code false} if there's no matching char in the font.
	 */
	boolean hasChar(char charValue);
	
	/**
	 * Retrieve the char's bounding box.
	 * @param charValue The desired char to check for.
	 * @return The bounding box as an outline of the char.
	 */
	Rectangle2D getBounds(char charValue);
	
	/**
	 * Retrieve the char's advance.
	 * @param charValue The desired char to check for.
	 * @return The char's advance.
	 */
	float getAdvance(char charValue);
	
	/**
	 * Retrieve the combination char's shift.
	 * @param mainChar The char to be combined.
	 * @param combiningChar The combining char to be combined with the first char.
	 * @return A point with the shift or {@code null} for a simple combination instead of real support within the font.
	 */
	Point2D getCombinationShift(char mainChar, char combiningChar);
}
