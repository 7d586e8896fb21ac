/*
 * Whole-gram weight stored as a long, made from grams or from a fractional Weight by ceiling,
 * half-up rounding or truncation. It takes part in the cross-type ordering of ComparableWeight,
 * while equals accepts only another IntegerGrams.
 */
package de.dorrevia.moms.mdo.units;

public class IntegerGrams extends ComparableWeight {

	public static final IntegerGrams ZERO = new IntegerGrams(0);

	protected final long mValueInGram;

	protected IntegerGrams(final long pValueInGram) {
		mValueInGram = pValueInGram;
	}

	public static IntegerGrams fromGram(final long pValue) {
		return new IntegerGrams(pValue);
	}

	public static IntegerGrams roundUpToGrams(final Weight pWeight) {
		return roundUpToGrams(pWeight.getValueInGram());
	}
	public static IntegerGrams roundHalfUpToGrams(final Weight pWeight) {
		return roundHalfUpToGrams(pWeight.getValueInGram());
	}

	/**
	 * Takes the ceiling: 12.1 g becomes 13 g, and -12.1 g becomes -12 g.
	 */
	public static IntegerGrams roundUpToGrams(final double pWeight) {
		final long value = (long) Math.ceil(pWeight);
		return new IntegerGrams(value);
	}

	/**
	 * Math.round rounds half up: 12.5 g becomes 13 g, 12.4 g becomes 12 g, and -12.5 g becomes -12
	 * g.
	 */
	public static IntegerGrams roundHalfUpToGrams(final double pWeight) {
		final long value = Math.round(pWeight);
		return new IntegerGrams(value);
	}

	/**
	 * The product is rounded up, never down: 100 g times 0.333 is 33.3 g and yields 34 g.
	 */
	public IntegerGrams multiply(final double pMultiplier) {
		return IntegerGrams.roundUpToGrams(mValueInGram * pMultiplier);
	}

	public IntegerGrams add(final IntegerGrams pAddend) {
		return fromGram(mValueInGram + pAddend.mValueInGram);
	}
	public IntegerGrams subtract(final IntegerGrams pSubtrahend) {
		return fromGram(mValueInGram - pSubtrahend.mValueInGram);
	}

	@Override
	public double getValueInGram() {
		return mValueInGram;
	}

	public double getValueInKilogram() {
		return mValueInGram / 1000.0;
	}

	public String toStringWholeGram() {
		return String.valueOf(mValueInGram);
	}

	/**
	 * The cast truncates toward zero, so 12.9 g gives 12 g, where roundUpToGrams and
	 * roundHalfUpToGrams both give 13 g.
	 */
	public static IntegerGrams fromWeight(final Weight pWeight) {
		return fromGram((long) pWeight.getValueInGram());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mValueInGram ^ (mValueInGram >>> 32));
		return result;
	}

	/**
	 * Because of the class check, an IntegerGrams of 5 g is not equal to a Weight of 5.0 g, even
	 * though compareTo returns 0 for the two.
	 */
	@Override
	public boolean equals(final Object pObject) {
		if (this == pObject)
			return true;
		if (pObject == null)
			return false;
		if (getClass() != pObject.getClass())
			return false;
		
		final IntegerGrams other = (IntegerGrams) pObject;
		if (mValueInGram != other.mValueInGram)
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		// Shows the whole value with two decimals in the default locale, so 5 prints as 5.00 g.
		return String.format("%.2f g", (double) mValueInGram);
	}
}
