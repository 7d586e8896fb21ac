/*
 * Base for weight types that exposes a single abstract value in grams and builds all ordering on
 * it, so a Weight and an IntegerGrams can be compared with each other. COMPARATOR, compareTo and
 * the gt, lt, ge and le helpers all delegate to the gram value. The generic min and max return the
 * caller's concrete type.
 */
package de.dorrevia.moms.mdo.units;

import java.util.Comparator;

public abstract class ComparableWeight implements Comparable<ComparableWeight> {

	public static final Comparator<ComparableWeight> COMPARATOR = new Comparator<ComparableWeight>() {

		@Override
		public int compare(ComparableWeight pW1, ComparableWeight pW2) {
			return ComparableWeight.compare(pW1, pW2);
		}
	};

	public abstract double getValueInGram();

	/**
	 * Uses Double.compare, so -0.0 sorts below 0.0 and NaN sorts above every other value, unlike
	 * the plain < and > operators used by gt and lt.
	 */
	public static int compare(final ComparableWeight pWeight1, final ComparableWeight pWeight2) {
		return Double.compare(pWeight1.getValueInGram(), pWeight2.getValueInGram());
	}

	public boolean gt(final ComparableWeight pWeight) {
		return this.getValueInGram() > pWeight.getValueInGram();
	}

	public boolean lt(final ComparableWeight pWeight) {
		return this.getValueInGram() < pWeight.getValueInGram();
	}

	public boolean ge(final ComparableWeight pWeight) {
		return this.getValueInGram() >= pWeight.getValueInGram();
	}

	public boolean le(final ComparableWeight pWeight) {
		return this.getValueInGram() <= pWeight.getValueInGram();
	}

	/**
	 * On a tie neither weight is less, so pWeight2 is returned; for example, min(5 g, 5 g) yields
	 * the second argument.
	 */
	public static <T extends ComparableWeight> T min(final T pWeight1, final T pWeight2) {
		if (pWeight1.lt(pWeight2)) {
			return pWeight1;
		} else {
			return pWeight2;
		}
	}

	/**
	 * On a tie pWeight1 is returned, the opposite argument from the one min returns.
	 */
	public static <T extends ComparableWeight> T max(final T pWeight1, final T pWeight2) {
		if (pWeight1.lt(pWeight2)) {
			return pWeight2;
		} else {
			return pWeight1;
		}
	}
	
	@Override
	public int compareTo(final ComparableWeight pWeight) {
		return ComparableWeight.compare(this, pWeight);
	}
}
