/*
 * Read-only view of a line segment: two end points and a line width.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public interface ViewLineSegment {
	Point getP1();
	Point getP2();
	int getLineWidth();
}
