/*
 * A UnitValue for font sizes whose integer size comes from getMpt, i.e. millipoints; toString
 * prints that number.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class FontSize extends UnitValue implements FontAttribute {

	protected FontSize() {
		
	}
	
	public FontSize(double size, Unit unit) {
		super(size, unit);
	}

	/**
	 * Creates a font size given in millipoints
	 */
	public FontSize(int fontSizeMPt) {
		// For example, 12000 means 12 points.
		super(fontSizeMPt, Unit.MPT);
	}

	public int getSize() {
		return getMpt();
	}

	@Override
	public String toString() {
		return String.valueOf(getSize());
	}

	/**
	 * Null input gives null. A relative value keeps its value and unit, and any other value is
	 * re-expressed in PT.
	 */
	public static FontSize getNormalizedSize(UnitValue value) {
		if (value != null) {
			if (value.isRelative()) {
				return new FontSize(value.getValue(value.getUnit()), value.getUnit());
			}
			else {
				return new FontSize(value.getValue(Unit.PT, 1), Unit.PT);
			}
		}
		else {
			return null;
		}
	}
}
