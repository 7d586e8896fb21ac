/*
 * Serializes a SimpleNumberingPattern as its source string and recompiles text when reading, so a
 * round trip yields an equal pattern; null text yields null.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SimpleNumberingPatternConverter implements Converter<SimpleNumberingPattern> {

	@Override
	public String convert(SimpleNumberingPattern value) throws SerializationException {
		return value.toString();
	}

	@Override
	public SimpleNumberingPattern deconvert(String convertedValue) throws SerializationException {
		return convertedValue != null ? SimpleNumberingPattern.compile(convertedValue) : null;
	}
}
