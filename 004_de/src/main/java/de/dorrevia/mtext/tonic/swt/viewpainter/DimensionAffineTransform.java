/*
 * Applies only the scale and translation parts of an AffineTransform to integer values. Positions
 * are floored and lengths are rounded up. For example, with scale 0.5 and translate 10,
 * transformX(5) = floor(12.5) = 12, while scaleX(5) = ceil(2.5) = 3.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import java.awt.geom.AffineTransform;

class DimensionAffineTransform
{
	private final AffineTransform mTransform;

	DimensionAffineTransform(AffineTransform transform)
	{
		mTransform = transform;
	}

	// --------------------------------------------------------------------------------------------

	protected int transformX(int x)
	{
		return (int) Math.floor(x * mTransform.getScaleX() + mTransform.getTranslateX());
	}

	protected int transformY(int y)
	{
		return (int) Math.floor(y * mTransform.getScaleY() + mTransform.getTranslateY());
	}

	protected int scaleX(int x)
	{
		return (int) Math.ceil(x * mTransform.getScaleX());
	}

	protected int scaleY(int y)
	{
		return (int) Math.ceil(y * mTransform.getScaleY());
	}

	protected double getScaleX()
	{
		return mTransform.getScaleX();
	}

	protected double getScaleY()
	{
		return mTransform.getScaleY();
	}

	protected double getTranslateX()
	{
		return mTransform.getTranslateX();
	}

	// --------------------------------------------------------------------------------------------
}
