package de.dorrevia.mtext.editor.model;

import java.text.ParseException;

/**
 * Helper class for angle units.
 */
public class AngleUnit implements Comparable {
	final private double mValue;
	final private Unit mUnit;

	// angle units
	static final int DEGREE_ID = 1;
	static final String DEGREE_NAME = "\u00B0";
	static final int RADIAN_ID = 2;
	static final String RADIAN_NAME = "rad";

	public static class Unit {
		int mId;
		String mName;

		private Unit(int id, String name) {
			mId = id;
			mName = name;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}
	}

	public static final Unit DEGREE = new Unit(DEGREE_ID, DEGREE_NAME);
	public static final Unit RADIAN = new Unit(RADIAN_ID, RADIAN_NAME);

	/**
	 * Constructs an angle unit with value and unit.
	 */
	public AngleUnit(double value, Unit unit) {
		// The unit given is kept for display, but the value is stored in degrees.
		mUnit = unit;

		// convert everything to degrees and normalize to 0..360
		switch (unit.getId()) {
		case RADIAN_ID:
			value = (value * 180) / Math.PI;
			break;
		}
		// Normalizes into [0, 360): -90 becomes 270, 720 becomes 0, and PI radians becomes 180.
		value = value % 360;
		if (value < 0) {
			value += 360;
		}
		mValue = value;
	}

	/**
	 * Gets unit which was used to construct this angle unit.
	 */
	public Unit getUnit() {
		return mUnit;
	}

	/**
	 * Gets the value of the angle unit in given angle unit.
	 */
	public double getValue(Unit unit) {
		if (unit == null) {
			// A null unit returns the stored degrees without rounding.
			return mValue;
		}

		// do rounding
		switch (unit.getId()) {
		case DEGREE_ID:
			// Degrees round to whole numbers, so 45.6 gives 46.
			return Math.round(mValue);
		case RADIAN_ID:
			return Math.round((mValue * Math.PI) / 180 * Math.pow(10, 2)) / Math.pow(10, 2);
		}
		return mValue;
	}

	/**
	 * Parses angle unit from String with degrees as default unit.
	 */
	public static AngleUnit parse(String s) throws ParseException {
		return parse(s, DEGREE);
	}

	/**
	 * Parses angle unit from String which represents an angle.
	 * 
	 * Valid form: angle unit
	 * 		e.g., 4.56, 12rad
	 * @param defaultUnit should be "AngleUnit.DEGREE" or "AngleUnit.RADIAN"
	 */
	public static AngleUnit parse(String s, Unit defaultUnit) throws ParseException {
		s = s.trim();
		int i = 0, strLen = s.length();

		// read numeric part of angle
		StringBuffer numberStr = new StringBuffer();
		StringBuffer unitStr = new StringBuffer();
		while (i < strLen) {
			char ch = s.charAt(i);
			// A sign is accepted only as the first character, and dots anywhere, so "1.2.3"
			// reaches parseDouble and fails.
			if (Character.isDigit(ch) || '.' == ch || (0 == i && '+' == ch) || (0 == i && '-' == ch)) {
				numberStr.append(ch);
				i++;
			} else {
				break;
			}
		}

		// read unit
		while (i < strLen) {
			char ch = s.charAt(i);
			unitStr.append(ch);
			i++;
		}

		String numberS = numberStr.toString().trim();
		String unitS = unitStr.toString().trim();
		Unit unit;
		try {
			// parse angle unit
			double value = Double.parseDouble(numberS);
			// Units match case-insensitively; "12rad" gives 12 radians and "4.56" uses
			// defaultUnit.
			if (DEGREE.getName().equalsIgnoreCase(unitS)) {
				unit = DEGREE;
			} else if (RADIAN.getName().equalsIgnoreCase(unitS)) {
				unit = RADIAN;
			} else if ("".equalsIgnoreCase(unitS)) {
				unit = defaultUnit;
			} else {
				// Unknown units take the NumberFormatException path, so every failure ends as a
				// ParseException at offset -1.
				throw new NumberFormatException("unknown unit");
			}

			return new AngleUnit(value, unit);
		} catch (NumberFormatException ex) {
			ParseException pe = new ParseException("illegal value", -1);
			pe.initCause(ex);
			throw pe;
		}
	}

	/***** utility functions *****/
	public String toString() {
		return toString(DEGREE);
	}

	/**
	 * Gets a string representation of the angle unit.
	 */
	public String toString(Unit unit) {
		if (unit == null) {
			return String.valueOf(mValue);
		}

		// do not show fraction part
		else if (unit.getId() == DEGREE_ID) {
			// The cast drops the fraction from the already-rounded degree value.
			return String.valueOf((int) getValue(unit)) + unit.getName();
		} else {
			return String.valueOf(getValue(unit)) + unit.getName();
		}
	}

	public int hashCode() {
		double degrees = getValue(DEGREE);
		long temp = Double.doubleToLongBits(degrees);
		// Hashes the rounded degrees, consistent with equals.
		return (int) (temp ^ (temp >>> 32));
	}

	public boolean equals(Object obj) {
		if (obj instanceof AngleUnit) {
			return equals((AngleUnit) obj);
		}
		return super.equals(obj);
	}

	public boolean equals(AngleUnit value) {
		if (value == null) {
			return false;
		}

		// Angles are equal when their rounded degrees match, so 10.2 and 9.8 count as equal.
		if (this.getValue(DEGREE) == value.getValue(DEGREE)) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(Object o) {
		// defaults to sorting by comparing degrees
		AngleUnit other = (AngleUnit) o;

		// avoid precision problems when comparing
		long thisValue = Math.round(this.getValue(DEGREE));
		long otherValue = Math.round(other.getValue(DEGREE));

		if (thisValue < otherValue) {
			return -1;
		} else if (thisValue > otherValue) {
			return 1;
		} else {
			return 0;
		}
	}
}
