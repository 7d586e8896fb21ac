package de.dorrevia.moms.documentprocessor.operation.targetarea;

import java.awt.Rectangle;

/**
 * An operation for moving a target area (defined by a rectangle and an intersection 
 * type) by the given translation vector.
 */
public class MoveAreaOperation extends TargetRectangleOperation
{
	private static final long serialVersionUID = 1;
	
	/** translation on the X axis */
	private int mTranslateX;
	
	/** translation on the Y axis */
	private int mTranslateY;
	
	/**
	 * Leaves both translations at 0, and the rectangle and intersection type null.
	 */
	public MoveAreaOperation()
	{
		// nothing more to do here
	}

	/**
	 * Translations are stored as given, negative values included, with no range check.
	 */
	public MoveAreaOperation(Rectangle targetRectangle, IntersectionType intersectionType, int translateX, int translateY)
	{
		super(targetRectangle, intersectionType);
		
		this.mTranslateX = translateX;
		this.mTranslateY = translateY;
	}

	public int getTranslateX() 
	{
		return mTranslateX;
	}

	public void setTranslateX(int translateX) 
	{
		this.mTranslateX = translateX;
	}

	public int getTranslateY() 
	{
		return mTranslateY;
	}

	public void setTranslateY(int translateY) 
	{
		this.mTranslateY = translateY;
	}

	@Override
	public String toString()
	{
		return "MoveAreaOperation [mTranslateX=" + mTranslateX + ", mTranslateY=" + mTranslateY + 
		    ", mTargetRectangle=" + mTargetRectangle + ", mIntersectionType=" + mIntersectionType + "]";
	}
}
