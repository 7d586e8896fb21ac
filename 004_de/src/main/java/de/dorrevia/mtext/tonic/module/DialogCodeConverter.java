/*
 * Turns a serialized dialog code back into a DialogCode constant. The name is taken from one
 * character past the type prefix, and any prefix other than "DialogCode" is rejected.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DialogCodeConverter extends AbstractCodeConverter
{

    @Override
    public DialogCode deconvert(String convertedValue)  throws SerializationException
    {
     	String type;

     	type = getValueType(convertedValue);
     	switch (type)
     	{
		     case "DialogCode":
    		 		return DialogCode.valueOf(convertedValue.substring(type.length() + 1));
		     default : throw new SerializationException("Unknown dialog code type: " + convertedValue);
     	}
    }
}
