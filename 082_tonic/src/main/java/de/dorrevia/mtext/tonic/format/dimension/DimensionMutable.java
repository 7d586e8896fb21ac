/*
 * Adds setters for position, by coordinates or Point, and for size to the read-only dimension
 * accessors.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public interface DimensionMutable extends DimensionAware {
	
	void setPosition(int left, int top);
	
	void setPosition(Point newPoint);
	
	void setSize(int width, int height);

}
