/*
 * Supplies a predicate that ignores its argument and returns a fixed value.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import java.util.function.Predicate;

public class Predicates {

	private Predicates() {
	}

	public static <E> Predicate<E> constant(boolean value) {
		return (x) -> value;
	}
}
