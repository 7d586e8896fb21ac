package de.dorrevia.moms.documentprocessor.operation.targetarea;

import java.awt.Rectangle;

/**
 * An operation for hiding a given target area 
 * (specified by a rectangle and an intersection type).
 */
public class HideAreaOperation extends TargetRectangleOperation
{
	private static final long serialVersionUID = 1;

	/**
	 * Leaves the target rectangle and intersection type null until the setters are called.
	 */
	public HideAreaOperation()
	{
		// nothing more to do here
	}
	
	public HideAreaOperation(Rectangle targetRectangle, IntersectionType intersectionType)
	{
		super(targetRectangle, intersectionType);
	}
	
	@Override
	public String toString() 
	{
		return "HideAreaOperation [mTargetRectangle=" + mTargetRectangle + ", mIntersectionType=" + mIntersectionType + "]";
	}
}
