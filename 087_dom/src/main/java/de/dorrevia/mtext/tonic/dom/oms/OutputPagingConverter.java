/*
 * Translates OutputPaging values to lowercase strings for serialization and back, mapping a
 * missing string to UNKNOWN.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OutputPagingConverter implements Converter<OutputPaging>
{

	@Override
	public String convert(OutputPaging value) throws SerializationException
	{
		String val = value.toString().toLowerCase(); //Enums are uppercase, strings need to be lowercase	
		return val;
	}

	@Override
	public OutputPaging deconvert(String convertedValue) throws SerializationException
	{
		OutputPaging type = OutputPaging.UNKNOWN; // Default value
		if (convertedValue != null)
		{
			// Example: "pageless" becomes PAGELESS; an empty or unmatched string makes valueOf
			// throw IllegalArgumentException rather than returning UNKNOWN.
			type = OutputPaging.valueOf(convertedValue.toUpperCase());
		}
		return type;
	}
}
