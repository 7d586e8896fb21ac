package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Stores the value and unit of a position (size) as it can be found in various 
 * places in MTEXT-AST.<br/>
 * 
 */
public class UnitValue implements Comparable, SourceTrackPrimitiveValue {

	/**
	 * 72 points per inch times 1000 millipoints per point.
	 */
	private static final double INCH_TO_MILIPOINTS = 72000;

	/**
	 * The unit of the number a sized value can have.
	 */
	public enum Unit {
		CM, MM, PT, MPT, INCH, RELATIVE;

		public String toString() {
			// The lower-case name is the suffix toString writes, and parse accepts it back in any
			// case.
			return name().toLowerCase();
		}

		/**
		 * All units except RELATIVE, in declaration order.
		 */
		public static Unit[] concreteUnits() {
			ArrayList<Unit> result = new ArrayList<Unit>();
			for (Unit unit : Unit.values()) {
				if (unit != RELATIVE)
					result.add(unit);
			}
			return result.toArray(new Unit[result.size()]);
		}
	};

	/**
	 * normalized milipoint-value of the property
	 */
	private final double mValue;

	/**
	 * the original unit of the source value the user has set
	 */
	private final Unit mUnit;

	/**
	 * the null-sized instance
	 */
	public static final UnitValue NULL = new UnitValue(0, Unit.MPT);
	public static final UnitValue NULL_CM = new UnitValue(0, Unit.CM);
	public static final UnitValue NULL_INCH = new UnitValue(0, Unit.INCH);
	public static final UnitValue NULL_MM = new UnitValue(0, Unit.MM);
	public static final UnitValue NULL_PT = new UnitValue(0, Unit.PT);
	public static final UnitValue NULL_RELATIVE = new UnitValue(0, Unit.RELATIVE);
	/**
	 * Marker for an absent value: it equals only itself, even against a value with the same
	 * millipoints, and hashes by identity to match. getValue returns Double.MIN_VALUE for every
	 * unit.
	 */
	public static final UnitValue NO_VALUE = new UnitValue(Double.MIN_VALUE, UnitValue.Unit.MPT) {

		@Override
		public double getValue(Unit unit, int decimals) {
			return Double.MIN_VALUE;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}
	};

	protected UnitValue(double value, Unit unit) {
		mUnit = unit;
		// Every unit is normalized to millipoints, e.g. 2.54 cm -> 1 inch -> 72000, and 10 pt ->
		// 10000. RELATIVE keeps the raw number, so 50% is stored as 50.
		switch (unit) {
		case CM:
			mValue = inchToMpt(value / 2.54);
			break;
		case MM:
			mValue = inchToMpt(value / 25.4);
			break;
		case PT:
			// -- to milipoint
			mValue = value * 1000;
			break;
		case INCH:
			mValue = inchToMpt(value);
			break;
		case MPT:
		case RELATIVE:
			mValue = value;
			break;
		default:
			mValue = value;
		}
	}

	protected UnitValue() {
		// The no-argument value is 0 mm.
		this(0, Unit.MM);
	}

	/**
	 * @return The original unit of the value.
	 */
	public Unit getUnit() {
		return mUnit;
	}

	// ************************************************
	// ** READ-ONLY-METHODS
	// ************************************************
	/**
	 * Returns the value converted to the given unit, rounded to the given
	 * number of decimals; the raw milipoint value if no unit is given.
	 */
	public double getValue(Unit unit, int decimals) {
		// A null unit gives the raw millipoints, unrounded.
		if (unit == null) {
			return mValue;
		}

		// decimals=2 gives pow=100: 10 pt = 10000 mpt -> 0.35277 cm -> 0.35.
		double pow = Math.pow(10, decimals);

		switch (unit) {
		case CM:
			return Math.round(mptToInch(mValue) * 2.54 * pow) / pow;
		case MM:
			return Math.round(mptToInch(mValue) * 25.4 * pow) / pow;
		case PT:
			return Math.round(mValue / 1000 * pow) / pow;
		case INCH:
			return Math.round(mptToInch(mValue) * pow) / pow;
		case MPT:
		case RELATIVE:
			return Math.round(mValue * pow) / pow;
		default:
			return mValue;
		}
	}

	/*
	 * @return Returns the mpt value truncated to int.
	 */
	public int getMpt() {
		// Truncates toward zero, e.g. 1 cm = 28346.456 -> 28346.
		return (int)mValue;
	}
	
	/**
	 * @return Returns the value in the given unit rounded to two decimals.
	 */
	public double getValue(Unit unit) {
		return getValue(unit, 2);
	}

	public String toString() {
		return toString(Unit.CM);
	}

	public String toString(Unit unit) {
		return toString(unit, 2);
	}

	public String toString(Unit unit, int decimals) {
		if (unit == null) {
			// A null unit prints raw millipoints without a suffix.
			return String.valueOf(mValue);
		}

		// Relative values always print as a percentage, whatever unit is requested.
		if (isRelative()) {
			return String.valueOf(getValue(Unit.RELATIVE, decimals)) + "%";
		}
		else {
			return String.valueOf(getValue(unit, decimals)) + unit.toString();
		}
	}

	// ************************************************
	// ** LOGICAL METHODS
	// ************************************************
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final UnitValue other = (UnitValue) obj;
		return equalsInMPT(other);
	}

	private boolean equalsInMPT(UnitValue value) {
		if (value == null)
			return false;
		// The unit is ignored: values are equal when their millipoints, rounded to two decimals,
		// match bit for bit, so 1 inch equals 2.54 cm. NO_VALUE never passes the getClass check
		// against a plain instance.
		long cm = Double.doubleToLongBits(this.getValue(Unit.MPT));
		long cmOther = Double.doubleToLongBits(value.getValue(Unit.MPT));

		if (cm == cmOther)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(getValue(Unit.MPT)).hashCode();
	}

	// ************************************************
	// ** parser
	// ************************************************
	/**
	 * Parses a number followed by an optional unit; the default unit is used
	 * if no unit is given.
	 */
	public static UnitValue parse(String s, Unit defaultUnit) throws ParseException {
		s = s.trim();

		int strLen = s.length();
		int i = 0;

		StringBuffer numberStr = new StringBuffer();
		StringBuffer unitStr = new StringBuffer();

		char ch;

		for (; i < strLen; i++) {
			ch = s.charAt(i);
			// After trimming, a sign is allowed only as the first character. Digits and dots run
			// until the first other character, so "1.5cm" splits into "1.5" and "cm", and "2 cm"
			// gives a unit of " cm", which is trimmed.
			if (Character.isDigit(ch) || '.' == ch || (i == 0 && '+' == ch) || (i == 0 && '-' == ch)) {
				numberStr.append(ch);
			}
			else {
				break;
			}
		}

		for (; i < strLen; i++) {
			char ch1 = s.charAt(i);
			unitStr.append(ch1);
		}

		String numberS = numberStr.toString().trim();
		String unitS = unitStr.toString().trim();

		Unit unit;

		try {
			double value = Double.parseDouble(numberS);

			if (unitStr.toString().length() == 0) {
				unit = defaultUnit;
			}
			else if ("%".equals(unitS)) {
				unit = Unit.RELATIVE;
			}
			else {
				try {
					unit = Unit.valueOf(unitS.toUpperCase());
				}
				catch (IllegalArgumentException exception) {
					throw new ParseException("Unknown unit '" + unitS + "' in '" + s + "'", -1);
				}
			}

			// Reached only when no unit is given and defaultUnit is null.
			if (unit == null) {
				throw new ParseException("Unknown unit '" + unitS + "' in '" + s + "'", -1);
			}

			return new UnitValue(value, unit);
		}
		catch (NumberFormatException exception) {
			// An empty number such as "cm" or a malformed one such as "1.2.3" ends up here.
			ParseException pe = new ParseException("Illegal unit value expression '" + s + "'", -1);
			pe.initCause(exception);
			throw pe;
		}
	}

	// ************************************************
	// ** method
	// ************************************************
	/**
	 * Returns whether the value is relative (a percentage).
	 */
	public boolean isRelative() {
		return Unit.RELATIVE.equals(mUnit);
	}

	/**
	 * @return Returns an Object with rounded value after operation or same
	 *         {@link UnitValue}, if unit remains.
	 */
	public UnitValue to(Unit unit) {
		// Rounds to two decimals in the target unit: 1 cm to PT gives 28.35 pt = 28350 mpt, not
		// 28346.456.
		return unit == mUnit ? this : new UnitValue(getValue(unit), unit);		
	}

	public static double inchToMpt(double inch) {
		return inch * INCH_TO_MILIPOINTS;
	}

	public static double mptToInch(double mpt) {
		return mpt / INCH_TO_MILIPOINTS;
	}

	public static UnitValue fromMpt(int mpt) {
		// Zero returns the shared NULL instance.
		return mpt == 0 ? NULL : new UnitValue(mpt, Unit.MPT);
	}

	public static UnitValue valueOf(double value, Unit unit) {
		// Zero in any unit returns the shared per-unit constant.
		if (value == 0) {
			switch (unit) {
			case CM:
				return UnitValue.NULL_CM;
			case MM:
				return UnitValue.NULL_MM;
			case PT:
				return UnitValue.NULL_PT;
			case MPT:
				return UnitValue.NULL;
			case INCH:
				return UnitValue.NULL_INCH;
			case RELATIVE:
				return UnitValue.NULL_RELATIVE;
			}
		}

		return new UnitValue(value, unit);
	}

	// **************************************************
	// ** compareable
	// **************************************************
	@Override
	public int compareTo(Object o) {
		UnitValue other = (UnitValue)o;
		// Compares whole millipoints, so values less than half a millipoint apart compare as 0
		// even when equals is false. A non-UnitValue argument throws ClassCastException.
		long thisValue = Math.round(getValue(Unit.MPT));
		long otherValue = Math.round(other.getValue(Unit.MPT));
		
		if (thisValue < otherValue) {
			return -1;
		}
		else if (thisValue > otherValue) {
			return 1;
		}
		return 0;
	}
}
