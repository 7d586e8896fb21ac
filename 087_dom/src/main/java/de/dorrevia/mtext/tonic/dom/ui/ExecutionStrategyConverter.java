/*
 * Converts ExecutionStrategy to and from text: NEVER maps to null, and every other value maps to
 * its upper-case name.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ExecutionStrategyConverter implements Converter<ExecutionStrategy> {
	@Override
	public String convert(ExecutionStrategy value) throws SerializationException {
		return (value == ExecutionStrategy.NEVER) ? null : value.toString().toUpperCase();
	}

	@Override
	public ExecutionStrategy deconvert(String convertedValue) throws SerializationException {
		ExecutionStrategy value = ExecutionStrategy.NEVER;
		if (convertedValue != null) {
			// Input is upper-cased first, so "once" gives ONCE. A name matching no constant makes
			// valueOf throw IllegalArgumentException, while null input gives NEVER.
			value = ExecutionStrategy.valueOf(convertedValue.toUpperCase());
		}
		return value;
	}
}
