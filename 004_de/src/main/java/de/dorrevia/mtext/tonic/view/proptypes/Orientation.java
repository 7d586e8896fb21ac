/*
 * Six border directions, each either horizontal or vertical. equalsInOrientation is true when both
 * share an axis, e.g. TOP and HORIZONTAL.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

public enum Orientation {
	TOP,
	BOTTOM,
	LEFT,
	RIGHT,
	VERTICAL,
	HORIZONTAL;
	
	public boolean isHorizontal() {
		switch(this) {
		case TOP:
		case BOTTOM:
		case HORIZONTAL:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isVertical() {
		switch(this) {
		case LEFT:
		case RIGHT:
		case VERTICAL:
			return true;
		default:
			return false;
		}
	}
	
	public boolean equalsInOrientation(Orientation other) {
		if (other == null)
			return false;
		if (isHorizontal() == other.isHorizontal())
			return true;
		if (isVertical() == other.isVertical())
			return true;
		return false;
	}
	
	public int bit() {
		// TOP gives 1 and BOTTOM 2, up to 32 for HORIZONTAL, so values combine as mask bits.
		return 1 << ordinal();
	}
}
