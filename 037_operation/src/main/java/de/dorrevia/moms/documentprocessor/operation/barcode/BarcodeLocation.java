/*
 * Placement for a barcode: the inherited orientation, position and z-order plus one flag for
 * inverting the orientation, all copied together through the copy constructor and clone().
 */
package de.dorrevia.moms.documentprocessor.operation.barcode;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import java.io.Serializable;

public class BarcodeLocation extends PageOperationLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean mInvertOrientation = false;

	/**
	 * Default constructor
	 */
	public BarcodeLocation() {
	}

	/**
	 * Copy constructor
	 * 
	 * @param location
	 */
	public BarcodeLocation(BarcodeLocation location) {
		// The superclass copy constructor copies the four inherited fields, so only the flag is
		// copied here.
		super(location);

		mInvertOrientation = location.mInvertOrientation;
	}

	public boolean isInvertOrientation() {
		return mInvertOrientation;
	}

	public void setInvertOrientation(boolean invertOrientation) {
		this.mInvertOrientation = invertOrientation;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public BarcodeLocation clone() {
		// Returns a BarcodeLocation rather than a plain PageOperationLocation, so the flag
		// survives the copy.
		return new BarcodeLocation(this);
	}

	@Override
	public String toString() {
		return "BarcodeLocation [mInvertOrientation=" + mInvertOrientation + ", orientation=" + orientation + ", positionX=" + positionX + ", positionY=" + positionY
				+ ", zOrder=" + zOrder + "]";
	}
}
