package de.dorrevia.moms.documentprocessor.operation.targetarea;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.awt.Rectangle;

public abstract class TargetRectangleOperation implements PageOperation
{
	private static final long serialVersionUID = 1;

	/** the target rectangle describing the target area where the 
	 * operation(s) should be done */
	protected Rectangle mTargetRectangle;
	
	/** describes which kind of text boxes which intersect the target area 
	 * should be included in the operation */
	protected IntersectionType mIntersectionType;
	
	public TargetRectangleOperation()
	{
		// nothing more to do here
	}

	/**
	 * Neither argument is checked, so both may be null.
	 */
	public TargetRectangleOperation(Rectangle targetRectangle, IntersectionType intersectionType)
	{
		this.mTargetRectangle = targetRectangle;
		this.mIntersectionType = intersectionType;
	}

	/**
	 * Returns the stored Rectangle itself. Rectangle is mutable, so changing the result moves this
	 * operation's target area.
	 */
	public Rectangle getTargetRectangle() 
	{
		return mTargetRectangle;
	}

	/**
	 * Keeps the caller's reference without copying, so later changes to it show up here.
	 */
	public void setTargetRectangle(Rectangle targetRectangle) 
	{
		this.mTargetRectangle = targetRectangle;
	}

	public IntersectionType getIntersectionType()
	{
		return mIntersectionType;
	}
	
	public void setIntersectionType(IntersectionType intersectionType)
	{
		this.mIntersectionType = intersectionType;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return "TargetRectangleOperation [mTargetRectangle=" + mTargetRectangle + ", mIntersectionType=" + mIntersectionType + "]";
	}
}
