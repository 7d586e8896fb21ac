package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.border.LineSegment;
import de.dorrevia.mtext.tonic.format.border.ViewLineSegment;

public abstract class Segments<T extends ViewLineSegment> {
		
	public abstract void add(T segment);

	public abstract int size();
		
	public boolean isEmpty() {
		if (size() == 0)
			return true;
		else
			return false;
	}
	
	public abstract T get(int i);
	
	/**
	 * Translates the line segments of the boundary from absolute coordinates into coordinates
	 * relative to the boundary's left/top position.
	 * @param boundary the boundary command holding the line segments
	 * @return the translated line segments of the boundary
	 */
	public static Segments prepareViewSegments(BoundaryCommand boundary) {
		Segments<LineSegment> segments = boundary.getLineSegments(); 
		for(int i=0; i<segments.size(); i++) {
			LineSegment segment = segments.get(i);
			segment.translateAbsoluteToRelative(boundary.getLeft(), boundary.getTop());
		}		
		return segments;
	}
}
