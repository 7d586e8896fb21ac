/*
 * Equality test used for elements by the diff and cleanup code.
 */
package de.dorrevia.mtext.util.diff.core;

public interface IDiffComparator<E> {
	boolean areElementsEqual(E a, E b);
}
