/*
 * Read access to a box's position, size, maximum coordinates and initialization state.
 */
package de.dorrevia.mtext.tonic.format.dimension;

public interface DimensionAware {
	
	int getLeft();
	int getTop();
	
	
	int getWidth();
	int getHeight();
	
	boolean isDimensionInitialized();
	
	int getMaxX();
	int getMaxY();

}
