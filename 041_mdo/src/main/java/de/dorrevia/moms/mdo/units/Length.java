/*
 * Immutable length in millimetres held as a double, created from millimetres or by parsing text
 * made of a number, a space and a unit. Arithmetic returns new instances. The comparison helpers,
 * COMPARATOR, equals and hashCode all work on the millimetre value.
 */
package de.dorrevia.moms.mdo.units;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class Length implements Comparable<Length> {

	public static final Comparator<Length> COMPARATOR = new Comparator<Length>() {
		@Override
		public int compare(final Length pLength1, final Length pLength2) {
			return Length.compare(pLength1, pLength2);
		}
	};

	public static final Length ZERO = new Length(0);

	protected final double mValueInMM;

	/**
	 * Private, so fromMM and parse are the only ways to create a Length from outside the class.
	 */
	private Length(final double pValue) {
		mValueInMM = pValue;
	}

	public static Length fromMM(final double pValue) {
		return new Length(pValue);
	}

	/**
	 * Splits on spaces, parses the first token as a double and scales it by the unit: 2.5 cm gives
	 * 25 mm, and 3 m gives 3000 mm. Adjacent spaces count as one separator, but any input with
	 * more or fewer than two tokens, such as 1 2 cm, is rejected. A numeric token that
	 * Double.parseDouble cannot read throws its own NumberFormatException to the caller.
	 */
	public static Length parse(final String pLength) throws NumberFormatException {
		final String[] segments = StringUtils.split(pLength, ' ');
		if (segments.length != 2)
			throw new NumberFormatException(
					"The value '" + pLength + "' does not match the pattern " + "'([1-9]\\d*|\\d+\\.\\d{1,3})\\s(mm|cm|m)'");

		final double value = Double.parseDouble(segments[0]);
		// A second token made only of other whitespace, such as a tab, trims to null; the switch
		// is then skipped, and the value is taken as millimetres.
		final String unit = StringUtils.trimToNull(segments[1]);
		double factor = 1.0;
		if (unit != null) {
			switch (unit) {
			case "mm":
				factor = 1.0;
				break;
			case "cm":
				factor = 10.0;
				break;
			case "m":
				factor = 1000.0;
				break;
			default:
				throw new NumberFormatException(
						"The value '" + pLength + "' does not match the pattern " + "'([1-9]\\d*|\\d+\\.\\d{1,3})\\s(mm|cm|m)'");
			}
		}

		return fromMM(value * factor);
	}

	public double getValueInMM() {
		return mValueInMM;
	}

	public boolean gt(final Length pLength) {
		return mValueInMM > pLength.mValueInMM;
	}

	public boolean lt(final Length pLength) {
		return mValueInMM < pLength.mValueInMM;
	}

	public boolean ge(final Length pLength) {
		return mValueInMM >= pLength.mValueInMM;
	}

	public boolean le(final Length pLength) {
		return mValueInMM <= pLength.mValueInMM;
	}

	public Length add(final Length pLength) {
		return new Length(mValueInMM + pLength.mValueInMM);
	}

	public Length subtract(final Length pLength) {
		return new Length(mValueInMM - pLength.mValueInMM);
	}

	public Length multiply(final double pFactor) {
		return new Length(mValueInMM * pFactor);
	}

	/**
	 * Double.compare puts -0.0 below 0.0 and NaN above all other values, which matches equals
	 * comparing raw bits.
	 */
	public static int compare(final Length pLength1, final Length pLength2) {
		return Double.compare(pLength1.mValueInMM, pLength2.mValueInMM);
	}

	@Override
	public int compareTo(final Length pLength) {
		return compare(this, pLength);
	}

	/**
	 * Derived from the same bit pattern that equals compares, so equal lengths hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits(mValueInMM);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object pObject) {
		if (this == pObject)
			return true;
		if (pObject == null)
			return false;
		if (getClass() != pObject.getClass())
			return false;

		final Length other = (Length) pObject;
		if (Double.doubleToLongBits(mValueInMM) != Double.doubleToLongBits(other.mValueInMM))
			return false;

		return true;
	}

	@Override
	public String toString() {
		// Prints two decimals in the default locale, so 12.5 prints as 12.50 mm.
		return String.format("%.2f mm", mValueInMM);
	}
}
