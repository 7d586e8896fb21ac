/*
 * Immutable amount of whole cents stored as a long, built from cents, from euros, or from a
 * fractional Money by rounding. Arithmetic returns new instances. Ordering, equality and hashing
 * all use the cent value, and toString shows euros.
 */
package de.dorrevia.moms.mdo.units;

public class IntegerCents implements Comparable<IntegerCents> {

	public static final IntegerCents ZERO = new IntegerCents(0);

	protected final long mValueInCent;

	protected IntegerCents(final long pValueInCent) {
		mValueInCent = pValueInCent;
	}

	public static IntegerCents fromCent(final long pValue) {
		return new IntegerCents(pValue);
	}

	/**
	 * The cast truncates toward zero rather than rounding: 1.999 euro gives 199 cents, and -1.999
	 * gives -199.
	 */
	public static IntegerCents fromEuro(final double pEuro) {
		return new IntegerCents((long) (pEuro * 100));
	}

	/**
	 * Math.round rounds half up: 1234.5 cents becomes 1235, and 1234.4 becomes 1234.
	 */
	public static IntegerCents fromMoney(final Money pMoney) {
		return new IntegerCents(Math.round(pMoney.getValueInCent()));
	}

	public static IntegerCents roundUpToCents(final Money pMoney) {
		return roundUpToCents(pMoney.getValueInCent());
	}

	/**
	 * Takes the ceiling, so any fraction above a whole cent adds one: 1234.01 becomes 1235, while
	 * -1234.9 becomes -1234.
	 */
	public static IntegerCents roundUpToCents(final double pValue) {
		final long value = (long) Math.ceil(pValue);
		return new IntegerCents(value);
	}

	/**
	 * The int is widened to long before multiplying, so results beyond the int range are still
	 * held; only long overflow wraps.
	 */
	public IntegerCents intMultiply(final int pMultiplier) {
		return new IntegerCents(mValueInCent * pMultiplier);
	}

	public IntegerCents add(final IntegerCents pAddend) {
		return new IntegerCents(mValueInCent + pAddend.getValueInCent());
	}
	public IntegerCents subtract(final IntegerCents pSubtrahend) {
		return new IntegerCents(mValueInCent - pSubtrahend.getValueInCent());
	}

	public long getValueInCent() {
		return mValueInCent;
	}

	public double getValueInEuro() {
		return mValueInCent / 100.0;
	}

	public String toStringWholeCent() {
		return String.valueOf(mValueInCent);
	}

	public String toStringEuro() {
		// Uses the default locale, so the decimal separator may be a comma; 12345 cents prints as
		// 123.45 EUR.
		return String.format("%.2f EUR", getValueInEuro());
	}

	@Override
	public int compareTo(final IntegerCents pIntegerCents) {
		return Long.compare(mValueInCent, pIntegerCents.mValueInCent);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mValueInCent ^ (mValueInCent >>> 32));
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
		
		final IntegerCents other = (IntegerCents) pObject;
		if (mValueInCent != other.mValueInCent)
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		return toStringEuro();
	}
}
