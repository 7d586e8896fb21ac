/*
 * Fractional weight in grams held as a double, created from grams, kilograms, a deprecated
 * ten-thousandth-gram unit or parsed text. add and subtract accept any ComparableWeight, so
 * whole-gram values mix in through their gram value. equals, however, matches only another Weight.
 */
package de.dorrevia.moms.mdo.units;

import org.apache.commons.lang3.StringUtils;

public class Weight extends ComparableWeight {

	public static final Weight ZERO = new Weight(0.0);

	protected final double mValueInGram;

	protected Weight(final double pValueInGram) {
		mValueInGram = pValueInGram;
	}

	public static Weight fromGram(final double pValue) {
		return new Weight(pValue);
	}

	public static Weight fromKilogram(final double pValue) {
		return new Weight(pValue * 1000);
	}

	@Deprecated
	public static Weight from10000thPartG(final double pValue) {
		return new Weight(pValue / 10000);
	}

	/**
	 * Uses the same splitting rules as Length.parse, with the units mg, g, kg and t: 1.5 kg gives
	 * 1500 g, and 250 mg gives 0.25 g. An unknown unit is named in the exception text.
	 */
	public static Weight parse(final String pWeight) throws NumberFormatException {
		final String[] segments = StringUtils.split(pWeight, ' ');
		if (segments.length != 2)
			throw new NumberFormatException(
					"The value '" + pWeight + "' does not match the pattern " + "'([1-9]\\d*|\\d+\\.\\d{1,3})\\s(mg|g|kg|t)'");

		final double value = Double.parseDouble(segments[0]);
		// A second token made only of other whitespace trims to null, and the value is then taken
		// as grams.
		final String unit = StringUtils.trimToNull(segments[1]);
		double factor = 1.0;
		if (unit != null) {
			switch (unit) {
			case "mg":
				factor = 0.001;
				break;
			case "g":
				factor = 1.0;
				break;
			case "kg":
				factor = 1000.0;
				break;
			case "t":
				factor = 1000000.0;
				break;
			default:
				throw new NumberFormatException("The unit '" + unit + "' of the value '" + pWeight + "' is not a weight unit");
			}
		}

		return fromGram(value * factor);
	}

	@Override
	public double getValueInGram() {
		return mValueInGram;
	}

	public double getValueInKilogram() {
		// For example, 1500 g returns 1.5.
		return mValueInGram / 1000;
	}

	/**
	 * For example, 2.5 g plus an IntegerGrams of 3 g gives a Weight of 5.5 g; the result is always
	 * a Weight.
	 */
	public Weight add(final ComparableWeight pWeight) {
		return new Weight(mValueInGram + pWeight.getValueInGram());
	}

	public Weight subtract(final ComparableWeight pWeight) {
		return new Weight(mValueInGram - pWeight.getValueInGram());
	}

	public Weight multiply(final double pFactor) {
		return new Weight(mValueInGram * pFactor);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		final long temp = Double.doubleToLongBits(mValueInGram);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * The bit comparison means -0.0 g and 0.0 g are not equal; an IntegerGrams of the same value
	 * is not equal either, because of the class check.
	 */
	@Override
	public boolean equals(final Object pObject) {
		if (this == pObject)
			return true;
		if (pObject == null)
			return false;
		if (getClass() != pObject.getClass())
			return false;

		final Weight other = (Weight) pObject;
		if (Double.doubleToLongBits(mValueInGram) != Double.doubleToLongBits(other.mValueInGram))
			return false;

		return true;
	}

	@Override
	public String toString() {
		return String.format("%.2f g", mValueInGram);
	}
}
