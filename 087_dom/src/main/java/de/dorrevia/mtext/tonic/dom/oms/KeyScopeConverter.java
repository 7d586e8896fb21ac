/*
 * Translates KeyScope values to lowercase strings for serialization and back, mapping a missing
 * string to PAGE.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class KeyScopeConverter implements Converter<KeyScope>
{

	@Override
	public String convert(KeyScope value) throws SerializationException
	{		
		String val = value.toString().toLowerCase(); //Enums are uppercase, strings need to be lowercase	
		return val;
	}

	@Override
	public KeyScope deconvert(String convertedValue) throws SerializationException
	{
		KeyScope type = KeyScope.PAGE; // Default value
		if (convertedValue != null)
		{
			// Uppercasing makes input like "job" match JOB; a name matching no constant makes
			// valueOf throw IllegalArgumentException.
			type = KeyScope.valueOf(convertedValue.toUpperCase());
		}
		return type;
	}
}
