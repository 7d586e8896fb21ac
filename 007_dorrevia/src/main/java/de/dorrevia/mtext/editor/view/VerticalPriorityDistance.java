/*
 * Compares distances with the vertical offset taking precedence.
 */
package de.dorrevia.mtext.editor.view;

class VerticalPriorityDistance extends Distance
{
	public VerticalPriorityDistance()
	{
		super();
	}

	public VerticalPriorityDistance(Distance d)
	{
		super(d);
	}
	
	public VerticalPriorityDistance(int dx,int dy)
	{
		super(dx,dy);
	}

	public VerticalPriorityDistance(int dx,int dy,int priority)
	{
		super(dx,dy,priority);
	}
	
	/**
	 * True when this distance beats the argument: a smaller signed dy always wins, and only at
	 * equal dy does the absolute distance decide.
	 */
	public boolean isCloser(Distance dist)
	{
		if (mDy == dist.mDy)
			return (dist.getAbsDistance() > mDistance);
		else if (mDy < dist.mDy)
			return true;
		else return false;
	}

	public boolean isCloser(int dx,int dy)
	{
		if (mDy == dy)
			return (calcAbsDistance(dx, dy) > mDistance);
		else if (mDy < dy)
			return true;
		else return false;
	}

	/**
	 * At equal dy and equal absolute distance, the tie is broken by priority and is true only when
	 * the argument's priority value is lower.
	 */
	public boolean isCloserOrEqual(Distance dist)
	{
		if (mDy == dist.mDy)
		{
			if (dist.getAbsDistance() == mDistance)
				return (dist.mPriority < mPriority);
			else 
				return (dist.getAbsDistance() >= mDistance);
		}
		else
		if (mDy < dist.mDy)
			return true;
		else 
			return false;
	}
	
	public boolean isCloserOrEqual(int dx,int dy, int priority)
	{
		if (mDy == dy)
		{
			double newDist = calcAbsDistance(dx, dy);
			if (newDist == mDistance)
				return (priority < mPriority);
			else 
				return (newDist >= mDistance);
		}
		else
		if (mDy < dy)
			return true;
		else 
			return false;
	}

	/**
	 * Mirror of isCloser: a larger dy wins outright, and at equal dy a larger absolute distance
	 * makes this the bigger one.
	 */
	public boolean isBigger(Distance dist)
	{
		if (mDy == dist.mDy)
			return (dist.getAbsDistance() < mDistance);
		else if (mDy > dist.mDy)
			return true;
		else return false;
	}

	public boolean isBigger(int dx,int dy)
	{
		if (mDy == dy)
			return (calcAbsDistance(dx, dy) < mDistance);
		else if (mDy > dy)
			return true;
		else return false;
	}

}
