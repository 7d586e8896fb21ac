/*
 * Static factories that build the content-element and default break managers and return Point.ZERO
 * as initial point.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class PartialFormatterFactory {
	static BreakManager createContentElementBreakManager() {
		return new ContentElementBreakManager<>();
	}

	static BreakManager createDefaultBreakManager() {
		return new DefaultBreakManager<>();
	}
	public static Point createInitialPoint() {
		return Point.ZERO;
	}
}
