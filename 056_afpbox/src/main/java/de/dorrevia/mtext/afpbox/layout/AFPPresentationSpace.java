/*
 * Describes a presentation space by an origin offset, per-axis rotations, unit definitions and
 * extents, and turns these into a coordinate mapping. applyTransform places and orients the axes,
 * then scales them so one unit equals the configured physical size at the given dpi.
 * getUnitsPerInch and getClipRect report the same units and the extent rectangle measured in them.
 */
package de.dorrevia.mtext.afpbox.layout;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

public final class AFPPresentationSpace extends AbstractAFPPresentationSpace {
	public int mOffsetX = 0;
	public int mOffsetY = 0;
	public UnitBase mUnitBaseX = UnitBase.TEN_INCHES;
	public UnitBase mUnitBaseY = UnitBase.TEN_INCHES;
	public int mUnitsPerUnitBaseX = 1;
	public int mUnitsPerUnitBaseY = 1;
	public int mExtentX = 0;
	public int mExtentY = 0;
	public AFPRotation mRotationX = AFPRotation.ROTATION_0;
	public AFPRotation mRotationY = AFPRotation.ROTATION_90;

	@Override
	public void applyTransform(AFPBoxTransformHandler transformHandler, double dpi) throws IOException {
		double rotationX = mRotationX.toRadians();
		double rotationY = mRotationY.toRadians();
		// The matrix columns are the X axis direction, the Y axis direction and the offset; with
		// the default rotations of 0 and 90 degrees this is a plain translation by the offset, up
		// to rounding of cos 90. Concatenating before setUnits lets setUnits measure the rotated
		// axes and keeps the offset in the parent's units.
		transformHandler.concatenateTransform(new AffineTransform(
				Math.cos(rotationX), Math.sin(rotationX),
				Math.cos(rotationY), Math.sin(rotationY),
				mOffsetX, mOffsetY
		));
		// For TEN_INCHES, 1440 units per base and 300 dpi, each unit is 10 / 1440 inch, about
		// 2.083 pixels.
		transformHandler.setUnits(
				AFPUnitUtil.unitSizePixels(mUnitBaseX, mUnitsPerUnitBaseX, dpi),
				AFPUnitUtil.unitSizePixels(mUnitBaseY, mUnitsPerUnitBaseY, dpi));
	}

	@Override
	public Point2D getUnitsPerInch() throws AFPException {
		double userUnitsPerInchX = AFPUnitUtil.unitsPerInch(mUnitBaseX, mUnitsPerUnitBaseX);
		double userUnitsPerInchY = AFPUnitUtil.unitsPerInch(mUnitBaseY, mUnitsPerUnitBaseY);
		return new Point2D.Double(userUnitsPerInchX, userUnitsPerInchY);
	}

	@Override
	public Rectangle2D getClipRect() {
		return new Rectangle2D.Double(0, 0, mExtentX, mExtentY);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mOffsetX, mOffsetY, mUnitBaseX, mUnitBaseY, mUnitsPerUnitBaseX, mUnitsPerUnitBaseY, mExtentX, mExtentY, mRotationX, mRotationY);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AFPPresentationSpace other = (AFPPresentationSpace) obj;
		return mOffsetX == other.mOffsetX && mOffsetY == other.mOffsetY &&
				Objects.equals(mUnitBaseX, other.mUnitBaseX) && Objects.equals(mUnitBaseY, other.mUnitBaseY) &&
				mUnitsPerUnitBaseX == other.mUnitsPerUnitBaseX && mUnitsPerUnitBaseY == other.mUnitsPerUnitBaseY &&
				mExtentX == other.mExtentX && mExtentY == other.mExtentY &&
				Objects.equals(mRotationX, other.mRotationX) && Objects.equals(mRotationY, other.mRotationY);
	}

	@Override
	public String toString() {
		return String.format("AFPPresentationSpace [offsetX=%s, offsetY=%s, unitX = 1/%s * %s, unitY = 1/%s * %s, extentX=%s, extentY=%s, rotationX=%s, rotationY=%s]",
				mOffsetX, mOffsetY, mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY, mExtentX, mExtentY, mRotationX, mRotationY);
	}
}
