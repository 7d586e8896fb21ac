/*
 * Maps InlineLabelPosition to and from lowercase strings, so ABOVE becomes "above".
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineLabelPositionConverter implements Converter<InlineLabelPosition> {
	
	@Override
	public String convert(final InlineLabelPosition value) throws SerializationException {
		String val = value.toString().toLowerCase();
		return val;
	}

	@Override
	public InlineLabelPosition deconvert(final String convertedValue) throws SerializationException {
		// A null string yields ABOVE; any other string is upper-cased and matched by name, so
		// "under" gives UNDER and an unknown name makes valueOf throw IllegalArgumentException.
		InlineLabelPosition val = InlineLabelPosition.ABOVE;
		if(convertedValue != null) {
			val = InlineLabelPosition.valueOf(convertedValue.toUpperCase());
		}
        return val; 
    }
}
