package de.dorrevia.mtext.editor.model.graf;

/**
 * Base class of all objects of a vector graphic (MGraf): shapes, texts, symbols and groups.
 */
public abstract class GrafObject
{
	/**
	 * The box that covers the object. Subclasses replace it whenever their extent changes.
	 */
	protected BoundingBox mBoundingBox;

	/**
	 * Constructor.
	 *
	 * @param box the bounding box of the object, may be null if the subclass sets it itself
	 */
	protected GrafObject(BoundingBox box)
	{
		mBoundingBox = box;
	}

	/**
	 * Returns the bounding box of the object.
	 */
	public BoundingBox getBoundingBox()
	{
		return mBoundingBox;
	}

	/**
	 * Returns the type of the object.
	 */
	public abstract GrafObjectType getType();

	/**
	 * Returns a copy of this object transformed by the given matrix, or this object itself for
	 * the identity matrix.
	 *
	 * @param matrix the transformation
	 * @return the transformed object
	 */
	public abstract GrafObject getTransformed(Geometry.Matrix2DHfloat matrix);
}
