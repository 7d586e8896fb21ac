package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

/**
 * Utility class for the adjustment of the image properties between the MTEXT based values and the twips attributes.
 */
public class ImageUpdater {

	/**
	 * Utility class, only static methods.
	 */
	ImageUpdater() {
	}
	
	/**
	 * Update the relative position for an image. When a side is:
	 * <ol><li>absolute, then this value is left untouched</li>
	 *     <li>relative, then this results in recalculation from the character position</li></ol>
	 * @param pAbsolutePosition the current twips position or null when not absolutely positioned
	 * @param pPositionCL the character position in lines and columns
	 * @param pPositionRelativeX a flag indicating whether the x position is relative (true) or absolute (false)
	 * @param pVerticalAnchor the vertical anchor
	 * @param pSizeFix a flag indicating whether the size is fixed  
	 * @param pLineSpacingTwips the line spacing on the image text
	 * @return the updated absolute position in twips
	 */
	public static Point updatePositionTwips(Point pAbsolutePosition, Point pPositionCL, boolean pPositionRelativeX, Anchor.Vertical pVerticalAnchor, boolean pSizeFix, int pLineSpacingTwips) {
		// When neither axis is relative or pPositionCL is null, the input is returned unchanged,
		// possibly null.
		Point resultTwips = pAbsolutePosition;
		// pVerticalAnchor is dereferenced here, so it must not be null.
		boolean positionRelativeY = pVerticalAnchor.isRelative();
		// check whether we have something to modify 
		if((pPositionRelativeX || positionRelativeY) && pPositionCL != null) {
			int xTwips = 0; // kept for coordinates which are not relative
			int yTwips = 0;
			// With no absolute position, a non-relative axis falls back to 0.
			if(pAbsolutePosition != null) {
				xTwips = pAbsolutePosition.getX();
				yTwips = pAbsolutePosition.getY();
			}
			if(pPositionRelativeX) { // relative
				// calculate to the top left position
				xTwips = Constants.mtextToTwipsX(pPositionCL.getX() - 1, false);
				// The half-character shift applies only when the size is not fixed.
				// updatePositionMText subtracts the same amount, so the two conversions mirror
				// each other.
				if(!pSizeFix) {
					// shift right by half of the width of a character
					xTwips += Constants.mtextToTwipsX(1, false) / 2;
				}
			}
			// pSizeFix has no effect on the y axis. The third of a line subtracted here is added
			// back in updatePositionMText.
			if(positionRelativeY) {
				// calculate the position of the line 
				int lineSpacingTwipsThird = (int) Math.round(Constants.mtextToTwipsY(1, pLineSpacingTwips) / 3.0);
				// reduce the re-calculated y position by a third of the line spacing
				yTwips = Constants.mtextToTwipsY(pPositionCL.getY() - 1, pLineSpacingTwips) - 1 * lineSpacingTwipsThird;
			}
			// update the absolute position in twips 
			resultTwips = new Point(xTwips, yTwips);
		}
		return resultTwips;
	}
	
	/**
	 * Apply the new size in MTEXT based on the passed size in twips.
	 * @param pSize the size in twips
	 * @param pSizeCL the size in MTEXT rows/lines
	 * @param pSizeFix a flag indicating whether the size is fixed
	 * @param pLineSpacingTwips the line spacing on the image text
	 * @return the recalculated size in MTEXT
	 */
	public static Point updateSizeMText(Point pSize, Point pSizeCL, boolean pSizeFix, int pLineSpacingTwips) {
		// Returns pSizeCL unchanged when no twips size is given; pSizeFix is not used.
		Point result = pSizeCL;
		// Each axis is clamped to at least 1 cell, so a zero or tiny twips size still gives 1 x 1.
		if(pSize != null) {
			// calculate the size in MTEXT character cells
			int sxc = Math.max(Constants.twipsToMTextX(pSize.getX(), false), 1);
			int syl = Math.max(Constants.twipsToMTextY(pSize.getY(), pLineSpacingTwips), 1);
			result = new Point(sxc, syl);
		}
		return result;
	}

	/**
	 * Apply the new position in MTEXT based on the passed position in twips.
	 * @param pPosition the position in twips
	 * @param pPositionCL the position in MTEXT rows/lines
	 * @param pSizeFix a flag indicating whether the size is fixed
	 * @param pLineSpacingTwips the line spacing on the image text
	 * @return the recalculated position in MTEXT
	 */
	public static Point updatePositionMText(Point pPosition, Point pPositionCL, boolean pSizeFix, int pLineSpacingTwips) {
		Point result = pPositionCL;
		if(pPosition != null) {
			// calculate the location in MTEXT character cells: + 1 because MTEXT starts with line/column 1
			int sxc = pPosition.getX();
			// Must stay symmetric with the shift in updatePositionTwips, or a round trip moves the
			// image by half a character.
			if(!pSizeFix) {
				// subtract half of a character width
				sxc -= Constants.mtextToTwipsX(1, false) / 2;
			}
			sxc = 1 + Constants.twipsToMTextX(sxc, false);
			int lineSpacingTwipsThird = (int) Math.round(Constants.mtextToTwipsY(1, pLineSpacingTwips) / 3.0);
			int syl = pPosition.getY() + lineSpacingTwipsThird; // add a third of the line spacing
			syl = 1 + Constants.twipsToMTextY(syl, pLineSpacingTwips);
			result = new Point(sxc, syl);
		}
		return result;
	}

	/**
	 * Apply the new size in twips based on the passed size in MTEXT.
	 * @param pSize the size in twips
	 * @param pSizeCL the size in MTEXT rows/lines
	 * @param pSizeFix a flag indicating whether the size is fixed
	 * @param pLineSpacingTwips the line spacing on the image text
	 * @return the recalculated size in twips
	 */
	public static Point updateSizeTwips(Point pSize, Point pSizeCL, boolean pSizeFix, int pLineSpacingTwips) {
		Point result = pSize;
		// check whether we have something to modify 
		if(!pSizeFix && pSizeCL != null) {
			int sxc = pSizeCL.getX();
			int syl = pSizeCL.getY();
			if(sxc > 0 && syl > 0) {
				// calculate the size in twips
				int sx = Constants.mtextToTwipsX(sxc, false);
				int sy = Constants.mtextToTwipsY(syl, pLineSpacingTwips);
				result = new Point(sx, sy);
			}
		}
		return result;
	}

	/**
	 * @see ImageUpdater#updatePositionTwips(Point, Point, boolean, Anchor.Vertical, boolean, int)
	 */
	public static Point updatePositionTwips(Point pAbsolutePosition, Point pPositionCL, boolean pPositionRelativeX, Anchor.Vertical pVerticalAnchor, boolean pSizeFix) {
		// Uses Constants.DEFAULT_LINE_SPACING_TWIPS for the line spacing.
		return updatePositionTwips(pAbsolutePosition, pPositionCL, pPositionRelativeX, pVerticalAnchor, pSizeFix, Constants.DEFAULT_LINE_SPACING_TWIPS);
	}

	/**
	 * @see ImageUpdater#updateSizeTwips(Point, Point, boolean, int)
	 */
	public static Point updateSizeTwips(Point pSize, Point pSizeCL, boolean pSizeFix) {
		return updateSizeTwips(pSize, pSizeCL, pSizeFix, Constants.DEFAULT_LINE_SPACING_TWIPS);
	}
}
