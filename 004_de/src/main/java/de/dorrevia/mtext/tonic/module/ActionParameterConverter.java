/*
 * Serializes action parameters as "Type:value" strings and parses them back. convert encodes enums
 * by simple class name and constant name, and Integer and Boolean by their value; every other
 * type, String included, gives null. deconvert splits at the first colon. Align, FontStyle,
 * InsertMode, Integer, Boolean and String are parsed; any other prefix, or a string without a
 * colon, is returned unchanged.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.InsertMode;

public class ActionParameterConverter implements Converter<Object>
{

 	@Override
 	public String convert(Object value) throws SerializationException
 	{
 		if (value instanceof Enum)
 			return value.getClass().getSimpleName() + ":" + ((Enum)value).name();
 		else if (value instanceof Integer)
 			return "Integer:" + value;
 		else if (value instanceof Boolean)
 			return "Boolean:" + value;
	 	else
	 		return null;
 	}

    @Override
    public Object deconvert(String convertedValue)  throws SerializationException
    {
     	String type;
     	String value;
     	int    idx;

     	// Null and empty input both give null.
     	if (convertedValue == null || convertedValue.length() == 0)
     		return null;

     	// Only the first colon splits the string, so "String:a:b" gives "a:b".
     	idx = convertedValue.indexOf(':');
     	if (idx > -1)
     	{
     		type  = convertedValue.substring(0, idx);
     		value = convertedValue.substring(idx + 1);
     		// A bad number such as "Integer:abc" or an unknown enum name raises
     		// IllegalArgumentException, which is rethrown as SerializationException. "Boolean:yes"
     		// does not throw and yields false.
     		try
     		{
         		switch (type)
         		{
             		case "Align"		: return Align.     valueOf(value);
             		case "FontStyle"	: return FontStyle. valueOf(value);
             		case "InsertMode" 	: return InsertMode.valueOf(value);
             		case "Integer"		: return Integer.   valueOf(value);
             		case "Boolean" 		: return Boolean.   valueOf(value);
             		case "String"		: return value;
             		default				: break;
         		}
     		} catch (IllegalArgumentException iae)
     		{
     			throw new SerializationException("Invalid action parameter value: " + convertedValue);
     		}
     	}
    	return convertedValue;
    }
}
