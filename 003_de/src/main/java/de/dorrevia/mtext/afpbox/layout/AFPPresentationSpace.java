/*
 * Describes a presentation space by an origin offset, a unit base and units per base for each
 * axis, an extent and a rotation for each axis, with defaults set by the constructor.
 * applyTransform turns these into drawing state. It first concatenates one affine transform that
 * rotates each axis and moves to the offset. It then sets the unit size in pixels from the unit
 * base and the given scale. getUnitsPerInch and getClipRect give the units and the extent in those
 * same units. All fields are public and mutable, and equals and hashCode cover all ten.
 */
package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

/**
 * Presentation space for AFP documents, pages or overlays.
 * 
 */
public final class AFPPresentationSpace extends AbstractAFPPresentationSpace
{
	/**
	 * Offset X. Default = 0.
	 */
	public int mOffsetX;

	/**
	 * Offset Y. Default = 0.
	 */
	public int mOffsetY;

	/**
	 * Unit base X. Default = {@link UnitBase#TEN_INCHES}.
	 */
	public UnitBase mUnitBaseX;

	/**
	 * Unit base Y. Default = {@link UnitBase#TEN_INCHES}.
	 */
	public UnitBase mUnitBaseY;

	/**
	 * Units per unit base X. Default = 1.
	 */
	public int mUnitsPerUnitBaseX;

	/**
	 * Units per unit base Y. Default = 1.
	 */
	public int mUnitsPerUnitBaseY;

	/**
	 * Extent X. Default = 0.
	 */
	public int mExtentX;

	/**
	 * Extent Y. Default = 0.
	 */
	public int mExtentY;

	/**
	 * Rotation X. Default = {@link AFPRotation#ROTATION_0}.
	 */
	public AFPRotation mRotationX;

	/**
	 * Rotation Y. Default = {@link AFPRotation#ROTATION_90}.
	 */
	public AFPRotation mRotationY;

	/**
	 * Constructor
	 */
	public AFPPresentationSpace()
	{
		super();
		// defaults
		mOffsetX = 0;
		mOffsetY = 0;
		mUnitBaseX = UnitBase.TEN_INCHES;
		mUnitBaseY = UnitBase.TEN_INCHES;
		mUnitsPerUnitBaseX = 1;
		mUnitsPerUnitBaseY = 1;
		mExtentX = 0;
		mExtentY = 0;
		mRotationX = AFPRotation.ROTATION_0;
		// With X at 0 degrees and Y at 90 degrees, applyTransform maps the X axis to (cos 0, sin
		// 0) = (1, 0) and the Y axis to about (cos 90, sin 90) = (0, 1), so the defaults give no
		// rotation beyond floating-point rounding.
		mRotationY = AFPRotation.ROTATION_90;
	}

	@Override
	public void applyTransform(final AFPBoxTransformHandler p_transformHandler, final double p_scale) throws IOException
	{
		// X
		double l_radiansX = mRotationX.toRadians();
		double l_rotateX = Math.cos(l_radiansX);
		double l_shearX = Math.sin(l_radiansX);

		// Y
		double l_radiansY = mRotationY.toRadians();
		double l_rotateY = Math.cos(l_radiansY);
		double l_shearY = Math.sin(l_radiansY);

		// apply initial offset and concatenate rotation
		AffineTransform l_transform = new AffineTransform(l_rotateX, l_shearX, l_rotateY, l_shearY, mOffsetX, mOffsetY);
		p_transformHandler.concatenateTransform(l_transform);

		// set unit size
		double l_unitSizeX = AFPUnitUtil.unitSizePixels(mUnitBaseX, mUnitsPerUnitBaseX, p_scale);
		double l_unitSizeY = AFPUnitUtil.unitSizePixels(mUnitBaseY, mUnitsPerUnitBaseY, p_scale);
		p_transformHandler.setUnits(l_unitSizeX, l_unitSizeY);
	}

	@Override
	public Point2D getUnitsPerInch() throws AFPException
	{
		// The axes are converted independently, so x and y can differ, for example when one axis
		// uses TEN_INCHES and the other TEN_CENTIMETERS.
		double l_unitsPerInchX = AFPUnitUtil.unitsPerInch(mUnitBaseX, mUnitsPerUnitBaseX);
		double l_unitsPerInchY = AFPUnitUtil.unitsPerInch(mUnitBaseY, mUnitsPerUnitBaseY);
		return new Point2D.Double(l_unitsPerInchX, l_unitsPerInchY);
	}

	@Override
	public Rectangle2D getClipRect()
	{
		// The clip rectangle starts at the origin of the space and spans the extent in the space's
		// own units. With the default extent of 0 it is empty.
		return new Rectangle2D.Double(0, 0, this.mExtentX, this.mExtentY);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.mOffsetX, this.mOffsetY, this.mUnitBaseX, this.mUnitBaseY, this.mUnitsPerUnitBaseX, this.mUnitsPerUnitBaseY, this.mExtentX,
				this.mExtentY, this.mRotationX, this.mRotationY);
	}

	@Override
	public boolean equals(final Object p_obj)
	{
		if (this == p_obj)
		{
			return true;
		}
		if ((p_obj == null) || (this.getClass() != p_obj.getClass()))
		{
			return false;
		}
		AFPPresentationSpace l_other = (AFPPresentationSpace) p_obj;
		if (this.mOffsetX != l_other.mOffsetX)
		{
			return false;
		}
		if (this.mOffsetY != l_other.mOffsetY)
		{
			return false;
		}
		// Unit bases and rotations are compared with Objects.equals, which handles null fields and
		// matches AFPRotation instances by raw value, not by identity.
		if (!Objects.equals(this.mUnitBaseX, l_other.mUnitBaseX))
		{
			return false;
		}
		if (!Objects.equals(this.mUnitBaseY, l_other.mUnitBaseY))
		{
			return false;
		}
		if (this.mUnitsPerUnitBaseX != l_other.mUnitsPerUnitBaseX)
		{
			return false;
		}
		if (this.mUnitsPerUnitBaseY != l_other.mUnitsPerUnitBaseY)
		{
			return false;
		}
		if (this.mExtentX != l_other.mExtentX)
		{
			return false;
		}
		if (this.mExtentY != l_other.mExtentY)
		{
			return false;
		}
		if (!Objects.equals(this.mRotationX, l_other.mRotationX))
		{
			return false;
		}
		if (!Objects.equals(this.mRotationY, l_other.mRotationY))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Units are printed as 1/units-per-base of the unit base, so the defaults show as "1/1 *
		// TEN_INCHES".
		String l_result = String.format("AFPPresentationSpace [offsetX=%s, offsetY=%s, unitX = 1/%s * %s, unitY = 1/%s * %s, extentX=%s, extentY=%s, rotationX=%s, "
				+ "rotationY=%s]", this.mOffsetX, this.mOffsetY, this.mUnitsPerUnitBaseX, this.mUnitBaseX, this.mUnitsPerUnitBaseY, this.mUnitBaseY,
				this.mExtentX, this.mExtentY, this.mRotationX, this.mRotationY);
		return l_result;
	}
}
