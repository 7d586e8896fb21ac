package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.List;

/**
 * Manager for Border/Background boundaries. It is intended to collect top, left, bottom or right boundaries
 * as well as boundaries for other directions.
 */
public interface BoundariesRegister {
	/**
	 * Adds the boundary to the list
	 * 
	 * @param boundary boundary to add
	 */
	void addBoundary(BoundaryCommand boundary);															
	/**
	 * Replaces boundaries in the list
	 * 
	 * @param old boundary to replace
	 * @param update replacement 
	 */
	boolean replaceBoundary(BoundaryCommand old, BoundaryCommand update);												
	
	/**
	 * When true, BordersFormatter.format returns at once and no final boundaries or border box
	 * view are produced.
	 */
	boolean isEmpty();
	/**
	 * Returns the boundary list.
	 * 
	 * @return boundaries list
	 */
	List<BoundaryCommand> getBoundaries();	
	/**
	 * Return an list of boundaries which positions has been updated and are ready for getting updated by viewBorders  
	 *  
	 * @return list of final boundaries
	 */
	List<BoundaryCommand> getFinal();							
	/**
	 * Shifts boundaries horizontally for a views and shift positions.
	 * 
	 * @param views - view to search boundaries for
	 * @param shiftPositions - position shifts per child view
	 */
	void moveHorizontally(List<ParentedView> views, List<Integer> shiftPositions);
	/**
	 * Shifts boundaries horizontally for views by the same position.
	 * 
	 * @param views - views to search boundaries for
	 * @param shiftPosition - position shift
	 */	
	void moveHorizontally(List<ParentedView> views, int shiftPosition);
}
