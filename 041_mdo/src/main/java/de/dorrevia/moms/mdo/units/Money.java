/*
 * Serializable amount of money held as a double number of cents, so fractions of a cent survive
 * between calculation steps. Every arithmetic method returns a new instance, and the percentage
 * helpers all go through multiply. sum adds any number of values, and comparison, equals and
 * hashCode all rely on the cent value. Rounding to whole cents is done by IntegerCents.
 */
package de.dorrevia.moms.mdo.units;

import java.io.Serializable;
import java.util.Comparator;
import java.util.stream.Stream;

public class Money implements Comparable<Money>, Serializable {

	private static final long serialVersionUID = -8558590747101208831L;

	public static final Comparator<Money> COMPARATOR = new Comparator<Money>() {
		@Override
		public int compare(final Money pMoney1, final Money pMoney2) {
			return Money.compare(pMoney1, pMoney2);
		}
	};

	public static final Money ZERO = new Money(0);

	/**
	 * May hold fractions of a cent; for example, 19 percent of 999 cents is 189.81 cents.
	 */
	protected final double mValueInCent;

	private Money(final double pValueInCent) {
		mValueInCent = pValueInCent;
	}

	public static Money fromCent(final double pValueInCent) {
		return new Money(pValueInCent);
	}

	public static Money fromEuro(final double pValueInEuro) {
		// The euro value times 100 is kept as a double without rounding.
		return new Money(pValueInEuro * 100);
	}

	public double getValueInCent() {
		return mValueInCent;
	}

	public double getValueInEuro() {
		return mValueInCent / 100.0;
	}

	public boolean gt(final Money pMoney) {
		return mValueInCent > pMoney.mValueInCent;
	}

	public boolean lt(final Money pMoney) {
		return mValueInCent < pMoney.mValueInCent;
	}

	public boolean ge(final Money pMoney) {
		return mValueInCent >= pMoney.mValueInCent;
	}

	public boolean le(final Money pMoney) {
		return mValueInCent <= pMoney.mValueInCent;
	}

	public Money add(final Money pAddend) {
		return new Money(mValueInCent + pAddend.mValueInCent);
	}

	/**
	 * Addiere den Prozentsatz pPercentage zum aktuellen Wert.
	 * 
	 * @param pPercentage
	 *            ein ganzzahliger Prozentsatz.
	 * @return das Multiplikationsprodukt.
	 */
	public Money addPercentage(final int pPercentage) {
		// For example, 19 on 1000 cents multiplies by 1.19 and gives about 1190 cents; a negative
		// percentage lowers the value.
		return multiply((100.0 + pPercentage) / 100.0);
	}

	public Money subtract(final Money pSubstrahend) {
		return new Money(mValueInCent - pSubstrahend.mValueInCent);
	}

	/**
	 * Subtrahiere den Prozentsatz pPercentage vom aktuellen Wert.
	 * 
	 * @param pPercentage
	 *            ein ganzzahliger Prozentsatz.
	 * @return das Multiplikationsprodukt.
	 */
	public Money subtractPercentage(final int pPercentage) {
		// For example, 20 on 1000 cents multiplies by 0.8 and gives 800 cents; a percentage of 100
		// gives zero.
		return multiply((100.0 - pPercentage) / 100.0);
	}

	public Money multiply(final double pMultiplier) {
		return new Money(mValueInCent * pMultiplier);
	}

	/**
	 * Plain double division, so a zero divisor yields an infinite or NaN amount rather than an
	 * exception.
	 */
	public Money divide(final double pDivisor) {
		return new Money(mValueInCent / pDivisor);
	}

	/**
	 * Berechnung des Anteils von pPercentage vom aktuellen Wert.
	 * 
	 * @param pPercentage
	 *            ein ganzzahliger Prozentsatz.
	 * @return das Multiplikationsprodukt.
	 */
	public Money fraction(final int pPercentage) {
		// Returns only the share, not the increased amount: 19 on 1000 cents gives about 190
		// cents, whereas addPercentage(19) gives about 1190.
		return multiply(pPercentage / 100.0);
	}

	/**
	 * With no arguments it returns zero cents; a null element throws NullPointerException when its
	 * getValueInCent is called.
	 */
	public static Money sum(final Money... pMoneys) {
		final double valueInCent = Stream.of(pMoneys).mapToDouble(Money::getValueInCent).sum();
		return Money.fromCent(valueInCent);
	}

	/**
	 * Double.compare ranks -0.0 below 0.0, which is consistent with equals comparing raw bits.
	 */
	public static int compare(final Money pMoney1, final Money pMoney2) {
		return Double.compare(pMoney1.mValueInCent, pMoney2.mValueInCent);
	}

	@Override
	public int compareTo(final Money pMoney) {
		return compare(this, pMoney);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mValueInCent);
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

		final Money other = (Money) pObject;
		if (Double.doubleToLongBits(mValueInCent) != Double.doubleToLongBits(other.mValueInCent))
			return false;

		return true;
	}

	@Override
	public String toString() {
		// Uses the default locale, so 123456 cents prints as 1234.56 € or with a comma as the
		// separator.
		return String.format("%.2f €", getValueInEuro());
	}
}
