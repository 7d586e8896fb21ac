package de.dorrevia.mtext.editor.model.graf;

/**
 * The bounding box of a GrafObject - i.e. the smallest rectangle which fully covers
 * the object. Note: The border is not included in the object area therefor for
 * example if it is tested if border area has to be repainted we need to make the
 * bounding box larger during such a test.
 */
public class BoundingBox
{
	/**
	 * Constructor for an empty object.
	 */
	public BoundingBox()
	{
		// An empty box has null min and max, and 0 width and height.
		mBox = null;
	}

	/**
	 * Constructor based on an existing rect.
	 * 
	 * @param rect the rect raw data for the object.
	 */
	public BoundingBox(Geometry.Rect rect)
	{
		this(rect.getMin().x(), rect.getMin().y(), rect.getMax().x(), rect.getMax().y());
	}
	
	/**
	 * Constructor for two 2D-points representing the bounding box.
	 * 
	 * @param x1 the first x position.
	 * @param y1 the first y position.
	 * @param x2 the second x position.
	 * @param y2 the second y position.
	 */
	public BoundingBox(int x1, int y1, int x2, int y2)
	{
		// Corners are normalised, e.g. (10,5,2,8) gives min (2,5) and max (10,8).
		int lx = x1;
		int hx = x2;
		int ly = y1;
		int hy = y2;
		
		// We have to make sure that x1 describes the corner with the minimum value and x2 the corner
		// with the maximum value. Same for y1 and y2:
		
		if (x1 > x2)
		{
			lx = x2;
			hx = x1;
		}
		if (y1 > y2)
		{
			ly = y2;
			hy = y1;
		}
		
		mBox = new Geometry.Rect(lx, ly, hx, hy);
	}

	/**
	 * Gets a bounding box which defines an area which covers both the current bounding box as well as the bounding box of the other object.
	 * 
	 * @param obj the other GrafObject. If null nothing happens.
	 * @return the bounding box which contains this as well as the other object.
	 */
	public BoundingBox getUnion(GrafObject obj)
	{
		if (obj == null)
		{
			// A null object yields this instance itself, not a copy.
			return this;
		}
		Geometry.Vector2Dint otherMin = obj.getBoundingBox().getMin();
		Geometry.Vector2Dint otherMax = obj.getBoundingBox().getMax();
		if (otherMin == null)
		{
			// If the other box is empty, a copy of this box is returned; it is empty too if this
			// box is empty.
			return mBox == null ? new BoundingBox() : new BoundingBox(mBox);
		}

		int minX = otherMin.x();
		int minY = otherMin.y();
		int maxX = otherMax.x();
		int maxY = otherMax.y();

		int lx;
		int ly;
		int hx;
		int hy;
		// If this box is empty, the result is just the other object's box.
		if (getMin() == null)
		{
			lx = minX;
			ly = minY;
			hx = maxX;
			hy = maxY;
		}
		else
		{
			lx = minX < getMin().x() ? minX : getMin().x();
			ly = minY < getMin().y() ? minY : getMin().y();
			hx = maxX > getMax().x() ? maxX : getMax().x();
			hy = maxY > getMax().y() ? maxY : getMax().y();
		}
		BoundingBox result = new BoundingBox(lx, ly, hx, hy);
		return result;
	}

	/**
	 * Gets a bounding box which defines an area which covers both the current bounding box as well as the point.
	 * 
	 * @param point to include to this object.
	 * @return the bounding box which contains this as well as the point
	 */
	public BoundingBox getUnion(Geometry.Vector2Dint point)
	{
		int lx = point.x();
		int ly = point.y();
		int hx = point.x();
		int hy = point.y();

		// For an empty box the result is a zero-size box at the point.
		if (getMin() != null)
		{
			if (lx > getMin().x())
				lx = getMin().x();
			if (ly > getMin().y())
				ly = getMin().y();
			if (hx < getMax().x())
				hx = getMax().x();
			if (hy < getMax().y())
				hy = getMax().y();
		}
		BoundingBox result = new BoundingBox(lx, ly, hx, hy);
		return result;
	}

	/**
	 * Gets a modified version of this bounding box.
	 */
	public BoundingBox getTransformed(Geometry.Transformation2Dint tform)
	{
		if (getMin() == null)
		{
			return new BoundingBox();
		}
		Geometry.Vector2Dint a1 = Geometry.transform(getMin(), tform);
		Geometry.Vector2Dint a2 = Geometry.transform(getMax(), tform);
		// Without rotation the two opposite corners still span the transformed rectangle. The
		// constructor reorders them if they flip.
		if (tform.getRotation() == 0)
		{
			return new BoundingBox(a1.x(), a1.y(), a2.x(), a2.y());
		}
		
		// Rotated: add the other two corners of the rectangle as well...
		
		Geometry.Vector2Dint a3 = Geometry.transform(new Geometry.Vector2Dint(getMin().x(), getMax().y()), tform);
		Geometry.Vector2Dint a4 = Geometry.transform(new Geometry.Vector2Dint(getMax().x(), getMin().y()), tform);
		
		BoundingBox bb = new BoundingBox(a1.x(), a1.y(), a2.x(), a2.y());
		// The zero-radius RoundRectangle only carries the other two corners as a GrafObject so
		// that getUnion can include them.
		RoundRectangle r = new RoundRectangle(a3.x(), a3.y(), a4.x(), a4.y(), 0, null);
		
		// return the bounding box of the two shapes:
		return bb.getUnion(r);
	}

	/**
	 * Gets a modified version of this bounding box.
	 */
	public BoundingBox getTransformed(Geometry.Matrix2DHfloat tform)
	{
		if (getMin() == null)
		{
			return new BoundingBox();
		}
		// A matrix may rotate or shear, so all four corners are always transformed.
		Geometry.Vector2Dint a1 = Geometry.vectorTransform(getMin(), tform);
		Geometry.Vector2Dint a2 = Geometry.vectorTransform(getMax(), tform);
		Geometry.Vector2Dint a3 = Geometry.vectorTransform(new Geometry.Vector2Dint(getMin().x(), getMax().y()), tform);
		Geometry.Vector2Dint a4 = Geometry.vectorTransform(new Geometry.Vector2Dint(getMax().x(), getMin().y()), tform);
		
		BoundingBox bb = new BoundingBox(a1.x(), a1.y(), a2.x(), a2.y());
		RoundRectangle r = new RoundRectangle(a3.x(), a3.y(), a4.x(), a4.y(), 0, null);
		
		// return the bounding box of the two shapes:
		return bb.getUnion(r);
	}

	/**
	 * Returns the min area of the box.
	 */
	public Geometry.Vector2Dint getMin()
	{
		if (mBox == null)
		{
			return null;
		}
		return mBox.getMin();
	}
	
	/**
	 * Returns the max area of the box.
	 */
	public Geometry.Vector2Dint getMax()
	{
		if (mBox == null)
		{
			return null;
		}
		return mBox.getMax();
	}

	/**
	 * Returns the width of the box.
	 */
	public int getWidth()
	{
		return getMin() != null ? getMax().x() - getMin().x() : 0;
	}

	/**
	 * Returns the height of the box.
	 */
	public int getHeight()
	{
		return getMin() != null ? getMax().y() - getMin().y() : 0;
	}
	
	/**
	 * Creates a copy of this instance.
	 * 
	 * @return a copy of the BoundingBox
	 */
	public BoundingBox getCopy()
	{
		return getModified(null, null, null, null);
	}
	
	/**
	 * Modifies the position of one or more of the rectangle values. Keep in mind that the rectangle
	 * might change to a different rectangle if the final result causes an invalid rectangle. I.e.
	 * If you move the left position beyond the current right position, it will become the new right
	 * position and the former right position becomes the new left position.
	 * 
	 * @param x1 the new position of the minx side of the rectangle (either x1 or x2 is used as minx).
	 * @param y1 the new position of the miny side of the rectangle (either y1 or y2 is used as miny).
	 * @param x2 the new position of the maxx side of the rectangle (either x1 or x2 is used as maxx).
	 * @param y2 the new position of the maxy side of the rectangle (either y1 or y2 is used as maxy).
	 * @return the BoundingBox with the modified position.
	 */
	public BoundingBox getModified(Integer x1, Integer y1, Integer x2, Integer y2)
	{
		if (getMin() != null)
		{
			// A null argument keeps the current value of that side.
			int lx1 = x1 == null ? getMin().x() : x1.intValue();
			int ly1 = y1 == null ? getMin().y() : y1.intValue();
			int lx2 = x2 == null ? getMax().x() : x2.intValue();
			int ly2 = y2 == null ? getMax().y() : y2.intValue();

			return newInstance(lx1, ly1, lx2, ly2);
		}
		// An empty box stays empty whatever arguments are given.
		return new BoundingBox();
	}
	
	/**
	 * Creates a new instance of the BoundingBox. This is usually the own class,
	 * but might be a derived class if we modify a derived class instance.
	 * 
	 * @param x1 the first x position.
	 * @param y1 the first y position.
	 * @param x2 the second x position.
	 * @param y2 the second y position.
	 * @return the new instance.
	 */
	protected BoundingBox newInstance(int x1, int y1, int x2, int y2)
	{
		// Subclasses override this so that getModified and getCopy keep the subclass type.
		return new BoundingBox(x1, y1, x2, y2);
	}

	/**
	 * Rect bounding box coordinates - rectangle is described as minx, miny, maxx, maxy -
	 * there is always minx <= maxx and miny <= maxy.
	 * If null there is no bounding box.
	 */
	private final Geometry.Rect mBox;
}
