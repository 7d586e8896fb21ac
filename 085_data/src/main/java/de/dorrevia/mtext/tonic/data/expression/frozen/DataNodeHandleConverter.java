/*
 * Serializes a DataNodeHandle through its colon-separated string form and parses it back with
 * DataNodeHandle.fromString; a null string deconverts to null instead of failing.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataNodeHandleConverter implements Converter<DataNodeHandle> {
	@Override
	public String convert(DataNodeHandle value) throws SerializationException {
		return value.toString();
	}

	@Override
	public DataNodeHandle deconvert(String convertedValue) throws SerializationException {
		return convertedValue == null ? null : DataNodeHandle.fromString(convertedValue);
	}	
}
