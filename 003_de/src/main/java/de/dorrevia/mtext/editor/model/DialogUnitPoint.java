/*
 * Holds an immutable pair of dialog unit values printed as "x/y"; hashing and equality delegate to
 * the two coordinates and allow either to be null.
 */
package de.dorrevia.mtext.editor.model;

public class DialogUnitPoint {
	private final DialogUnitValue mX;
	private final DialogUnitValue mY;
	
	public DialogUnitPoint(DialogUnitValue x, DialogUnitValue y) {
		mX = x;
		mY = y;
	}
	
	public DialogUnitValue getX() {
		return mX;
	}
	
	public DialogUnitValue getY() {
		return mY;
	}
	
	@Override
	public String toString() {
		return mX + "/" + mY;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mX == null) ? 0 : mX.hashCode());
		result = prime * result + ((mY == null) ? 0 : mY.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DialogUnitPoint other = (DialogUnitPoint) obj;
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
