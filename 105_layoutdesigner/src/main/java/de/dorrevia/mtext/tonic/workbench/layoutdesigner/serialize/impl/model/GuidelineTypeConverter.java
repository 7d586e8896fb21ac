/*
 * Converts GuidelineType constants to lower-case text and back, accepting input in any case when
 * reading.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.Locale;

public class GuidelineTypeConverter implements Converter<GuidelineType> {

	@Override
	public String convert(GuidelineType value) throws SerializationException {
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public GuidelineType deconvert(String convertedValue) throws SerializationException {
		try {
			// Null stays null. Locale.ROOT keeps the case mapping the same under every default
			// locale, so, for example, a Turkish locale does not turn i into a dotted capital I.
			return convertedValue == null ? null : GuidelineType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			// The IllegalArgumentException from valueOf is rethrown as a SerializationException
			// that carries the rejected text.
			throw new SerializationException("Invalid guideline type: " + convertedValue);
		}
	}
}
