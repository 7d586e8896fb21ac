package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class BooleanConverter implements Converter<Boolean> {

	/**
	 * Only "null" is returned for a "null" Boolean object!
	 */
	@Override
	public String convert (Boolean pValue) throws SerializationException {
		return (pValue==null) ? null : pValue.toString();
	}

	/**
	 * Only "null" is returned for an "empty" string!
	 */
	@Override
	public Boolean deconvert (String pValueAsString) throws SerializationException {
		// Boolean.valueOf accepts only "true" ignoring case. Any other text, such as "yes",
		// becomes false without an exception.
		return Utils.isEmpty(pValueAsString) ? null : Boolean.valueOf(pValueAsString);
	}

}
