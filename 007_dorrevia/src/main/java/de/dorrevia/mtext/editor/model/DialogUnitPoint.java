/*
 * Holds an immutable pair of x and y dialog-unit values with value equality; either coordinate may
 * be null.
 */
package de.dorrevia.mtext.editor.model;

public class DialogUnitPoint {
	private final DialogUnitValue mX;
	
	private final DialogUnitValue mY;
	
	public DialogUnitPoint(final DialogUnitValue x, final DialogUnitValue y) {
		mX = x;
		mY = y;
	}
	
	public DialogUnitValue getX() {
		return mX;
	}
	
	public DialogUnitValue getY() {
		return mY;
	}
	
	/**
	 * Joins the coordinates with a slash using their own toString, so a null coordinate prints as
	 * "null".
	 */
	public String toString() {
		return mX + "/" + mY;
	}

	/**
	 * Null coordinates hash as 0, so equal points hash alike as long as DialogUnitValue keeps
	 * hashCode consistent with equals.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mX == null) ? 0 : mX.hashCode());
		result = prime * result + ((mY == null) ? 0 : mY.hashCode());
		return result;
	}

	/**
	 * Two null coordinates compare as equal. Because classes are compared with getClass, a
	 * subclass instance never equals a plain DialogUnitPoint.
	 */
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DialogUnitPoint other = (DialogUnitPoint) obj;
		if (mX == null) {
			if (other.mX != null)
				return false;
		} else if (!mX.equals(other.mX))
			return false;
		if (mY == null) {
			if (other.mY != null)
				return false;
		} else if (!mY.equals(other.mY))
			return false;
		return true;
	}
}
