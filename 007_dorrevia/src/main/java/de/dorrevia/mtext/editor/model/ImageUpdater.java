package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

/**
 * Stateless helpers that keep the twips values and the column/line values of an image consistent.
 * Each method returns its "previous" argument unchanged when there is nothing to derive from.
 */
public class ImageUpdater {

	ImageUpdater() {
	}

	/**
	 * Update <i>position</i> in Twips based on other modified properties. Uses the <i>positionCL</i> property value, the
	 * <i>positionRelativeX</i>, the <i>verticalAnchor</i>, the <i>sizeFix</i> properties.
	 * 
	 * @param position Previous <i>position</i> value
	 * @param positionCL the <i>positionCL</i> property value
	 * @param positionRelativeX the <i>positionRelativeX</i> property value
	 * @param verticalAnchor the <i>verticalAnchor</i> property value
	 * @param sizeFix the <i>sizeFix</i> property value
	 * @param lineHeight the <i>lineHeight</i> used to calculate the vertical offset
	 */
	public static Point updatePositionTwips(Point position, Point positionCL, boolean positionRelativeX,
			Anchor.Vertical verticalAnchor, boolean sizeFix, int lineHeight) {
		// With no relative axis, or no positionCL, the caller gets back the same position
		// reference, which may be null.
		Point result = position;
		// verticalAnchor must not be null; it is dereferenced before any other check.
		boolean positionRelativeY = verticalAnchor.isRelative();
		// Update position in case of positionCL, positionRelativeX and VerticalAnchor
		// position depends on positionCL
		if (positionRelativeX || positionRelativeY) {
			if (positionCL != null) {
				// An axis that is not relative keeps its old twips coordinate, or 0 when there was
				// no previous position.
				int xInTwips = 0;
				int yInTwips = 0;
				if (null != position) {
					xInTwips = position.getX();
					yInTwips = position.getY();
				}
				if (positionRelativeX) {
					// positionCL is 1-based, so column 1 maps to offset 0 before conversion.
					xInTwips = Constants.mtextToTwipsX(positionCL.getX() - 1, false);
					if (!sizeFix) {
						// Without sizeFix, half a column is added. updatePositionMText subtracts
						// the same half column, so the two conversions stay inverse.
						xInTwips += Constants.mtextToTwipsX(1, false) / 2;
					}
				}
				if (positionRelativeY) {
					// compute third of a line, because first line has to be skipped because it contains the anchor
					int lineThird = (int) Math.round(Constants.mtextToTwipsY(1, lineHeight) / 3D);
					// The third of a line is subtracted here and added back in
					// updatePositionMText. Changing one side without the other shifts images by a
					// line on round trips.
					yInTwips = Constants.mtextToTwipsY(positionCL.getY() - 1, lineHeight) - lineThird;
				}
				result = new Point(xInTwips, yInTwips);
			}
		}
		return result;
	}

	public static Point updatePositionTwips(Point position, Point positionCL, boolean positionRelativeX,
			Anchor.Vertical verticalAnchor, boolean sizeFix) {
		// Uses the default line spacing when the caller has no specific line height.
		return updatePositionTwips(position, positionCL, positionRelativeX, verticalAnchor, sizeFix,
			Constants.DEFAULT_LINE_SPACING_TWIPS);
	}

	/**
	 * Update <i>sizeCL</i> from <i>size</i>. Uses only the <i>size</i> property value.
	 * 
	 * @param size the <i>size</i> property value
	 * @param sizeCL previous <i>sizeCL</i> property value
	 * @param lineHeight the <i>lineHeight</i> used to calculate the vertical offset
	 */
	public static Point updateSizeMText(Point size, Point sizeCL, boolean sizeFix, int lineHeight) {
		Point result = sizeCL;
		if (size != null) {
			// sizeCL depends on size
			int xs = Math.max(Constants.twipsToMTextX(size.getX(), false), 1);
			int ys = Math.max(Constants.twipsToMTextY(size.getY(), lineHeight), 1);
			result = new Point(xs, ys);
		}
		return result;
	}

	/**
	 * Update <i>positionCL</i> from <i>position</i>. Uses only the <i>position</i> property value.
	 * 
	 * @param position the <i>position</i> property value
	 * @param positionCL previous <i>positionCL</i> property value
	 * @param sizeFix the <i>sizeFix</i> property value
	 * @param lineHeight the <i>lineHeight</i> used to calculate the vertical offset
	 */
	public static Point updatePositionMText(Point position, Point positionCL, boolean sizeFix, int lineHeight) {
		Point result = positionCL;
		if (position != null) {
			// positionCL depends on position
			int x = position.getX();
			if (!sizeFix) {
				// Removes the half-column offset that updatePositionTwips adds when sizeFix is
				// false.
				x -= Constants.mtextToTwipsX(1, false) / 2;
			}
			// The +1 converts the 0-based result back to the 1-based column and line numbering of
			// positionCL.
			int xCols = 1 + Constants.twipsToMTextX(x, false);
			// compute third of a line, because first line has to be skipped because it contains the anchor
			int lineThird = (int) Math.round(Constants.mtextToTwipsY(1, lineHeight) / 3D);
			int yLins = 1 + Constants.twipsToMTextY(position.getY() + lineThird, lineHeight);
			result = new Point(xCols, yLins);
		}
		return result;
	}

	/**
	 * Update <i>size</i> from <i>sizeCL</i>, depending on <i>sizeFix</i> (if <i>sizeFix</i> is true, return
	 * <i>size</i>). Uses the <i>sizeCL</i> property value.
	 * 
	 * @param size previous <i>size</i> property value
	 * @param sizeCL the <i>sizeCL</i> property value
	 * @param sizeFix the <i>sizeFix</i> property value
	 * @param lineHeight the <i>lineHeight</i> used to calculate the vertical offset
	 */
	public static Point updateSizeTwips(Point size, Point sizeCL, boolean sizeFix, int lineHeight) {
		Point result = size;
		// When sizeFix is true, the twips size is authoritative and is returned unchanged,
		// whatever sizeCL holds.
		if (!sizeFix) {
			if (sizeCL != null) {
				// size depends on sizeCL
				int width = sizeCL.getX();
				int height = sizeCL.getY();
				// A sizeCL with a zero or negative dimension is ignored and the previous size is
				// kept.
				if (width > 0 && height > 0) {
					int wInTwips = Constants.mtextToTwipsX(width, false);
					int hInTwips = Constants.mtextToTwipsY(height, lineHeight);
					result = new Point(wInTwips, hInTwips);
				}
			}
		}
		return result;
	}

	public static Point updateSizeTwips(Point size, Point sizeCL, boolean sizeFix) {
		return updateSizeTwips(size, sizeCL, sizeFix, Constants.DEFAULT_LINE_SPACING_TWIPS);

	}
}
