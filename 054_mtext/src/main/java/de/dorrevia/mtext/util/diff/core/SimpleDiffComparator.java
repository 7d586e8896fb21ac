package de.dorrevia.mtext.util.diff.core;

/**
 * Default comparator uses {@link Object#equals(Object)} to compare two elements.
 */
public final class SimpleDiffComparator<E> implements IDiffComparator<E> {
	@Override
	public boolean areElementsEqual(E a, E b) {
		// A null first element throws NullPointerException; a null second element compares
		// unequal.
		return a.equals(b);
	}
}
