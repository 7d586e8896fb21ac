/*
 * Stores an angle in degrees, wrapped into the range 0 up to 360, and supports degree and radian
 * units. The constructor converts radians and wraps the value, getValue and toString round when
 * converting back, and parse splits a leading number from a trailing unit name. Equality, hashing
 * and ordering all use the value rounded to whole degrees.
 */
package de.dorrevia.mtext.editor.model;

import java.text.ParseException;

public class AngleUnit implements Comparable {
	
	public AngleUnit(double value, Unit unit) {
		mUnit = unit;
		// Example: Math.PI / 2 in radians becomes 90 degrees.
		switch (unit.getId()) {
			case RADIAN_ID:
				value = (value * 180d / Math.PI);
				break;
		}
		// Java's % keeps the sign, so -90 % 360 is -90, which the next step turns into 270; 450
		// becomes 90.
		value = value % 360;
		if (value < 0) {
			value = 360 + value;
		}
		mValue = value;
	}	

	private final double mValue;

	/**
	 * The unit given at construction, kept only for getUnit; the stored value is always in
	 * degrees.
	 */
	private final Unit mUnit;

	public Unit getUnit() {
		return mUnit;
	} 
	
	public double getValue(Unit unit) {
		if (unit == null) {
			return mValue;
		}
		switch (unit.getId()) {
			// Degrees are rounded to the nearest whole number, so 89.6 becomes 90.0.
			case DEGREE_ID: return (double) Math.round(mValue);
			// Radians are rounded to two decimals, so 90 degrees becomes 1.57.
			case RADIAN_ID: return Math.round(mValue * Math.PI / 180d * Math.pow(10, 2)) / Math.pow(10, 2);
			default: return mValue;
		}
	}
	
	public static AngleUnit parse(String str) throws ParseException {
		return parse(str, AngleUnit.DEGREE);		
	}

	public static AngleUnit parse(String str, Unit defalutUnit) throws ParseException {
		str = str.trim();
		
		int strLen = str.length();
		int i = 0;
		char ch;

		StringBuffer numberStr = new StringBuffer();
		StringBuffer unitStr = new StringBuffer();
		
		for (; i < strLen; i++) {
			ch = str.charAt(i);
			// Digits, dots and a leading sign form the number; everything after the first other
			// character is the unit. "-45 rad" gives "-45" and "rad", while "1.2.3" is collected
			// whole and then fails in parseDouble.
			if (Character.isDigit(ch) || '.' == ch || (i == 0 && '+' == ch) || (i == 0 && '-' == ch)) {
				numberStr.append(ch);
			}
			else {
				break;
			}
		}
		
		for (; i < strLen; i++) {
			ch = str.charAt(i);
			unitStr.append(ch);
		}
		
		String numberS = numberStr.toString().trim();
		String unitS = unitStr.toString().trim();
		
		try {
			double value = Double.parseDouble(numberS);
			
			Unit unit;
			// Units match case-insensitively, and an empty unit uses the default unit.
			if (DEGREE_NAME.equalsIgnoreCase(unitS)) {
				unit = DEGREE;
			} 
			else if (RADIAN_NAME.equalsIgnoreCase(unitS)) {
				unit = RADIAN;
			} 
			else if ("".equalsIgnoreCase(unitS)) {
				unit = defalutUnit;
			} else {
				throw new NumberFormatException("unknown unit");
			}
			
			return new AngleUnit(value, unit);
		}
		catch (NumberFormatException ex) {
			// Every NumberFormatException, including an unknown unit, becomes a ParseException
			// with offset -1 and the original exception as its cause.
			final ParseException pe = new ParseException("illegal value", -1);
			pe.initCause(ex);
			throw pe;
		}
	}
	
	@Override
	public String toString() {
		return toString(DEGREE);
	}

	public String toString(Unit unit) {
		if (unit == null) {
			return String.valueOf(mValue);
		}
		if (unit.getId() == DEGREE_ID) {
			// Degrees print as a whole number followed by the degree sign; radians print with
			// their two-decimal value and "rad".
			return String.valueOf((int) getValue(unit)) + unit.getName();
		} else {
			return String.valueOf(getValue(unit)) + unit.getName();
		}
	}
	
	public int hashCode() {
	    // Hashing the rounded degrees keeps it consistent with equals, so 89.6 and 90.4 both hash
	    // as 90.
	    final double degrees = getValue(AngleUnit.DEGREE);
		long temp = Double.doubleToLongBits(degrees);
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
		// Two angles are equal when their rounded degrees match. 359.6 rounds to 360 while 0.2
		// rounds to 0, so those two differ.
		if (getValue(AngleUnit.DEGREE) == value.getValue(AngleUnit.DEGREE)) {
			return true;
		} else {
			return false;
		}
	}
	
	static public class Unit {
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
	
	final static int DEGREE_ID = 1;
	final static String DEGREE_NAME = "\u00b0";
	public final static Unit DEGREE = new Unit(DEGREE_ID, AngleUnit.DEGREE_NAME);
	
	final static int RADIAN_ID = 2;
	final static String RADIAN_NAME = "rad";
	public final static Unit RADIAN = new Unit(RADIAN_ID, AngleUnit.RADIAN_NAME);
	
	@Override
	public int compareTo(Object obj) {
		AngleUnit other = (AngleUnit) obj;
		// Rounds again to whole degrees, so ordering agrees with equals.
		long thisValue = Math.round(getValue(DEGREE));
		long otherValue = Math.round(other.getValue(DEGREE));
        if (thisValue < otherValue) {
        	return -1;
        }
        else if (thisValue > otherValue) {
        	return 1;
        }
        return 0;
	}
}
