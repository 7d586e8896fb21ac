/*
 * Prints a Point as "[x, y]" and a Dimension as "[width, height]", e.g. a point at (3, 4) gives
 * "[3, 4]"; a null argument gives "null".
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.awt.Dimension;
import java.awt.Point;

public class GeometryFormatUtil {
	private GeometryFormatUtil() {
		// nothing here
	}

	public static String formatPoint(Point point) {
		if (point != null) {
			return '[' + String.valueOf(point.x) + ", " + 
					String.valueOf(point.y) + ']';
		} else {
			return "null";
		}
	}

	public static String formatDimension(Dimension dimension) {
		if (dimension != null) {
			return '[' + String.valueOf(dimension.width) + ", " + 
					String.valueOf(dimension.height) + ']';
		} else {
			return "null";
		}
	}

}
