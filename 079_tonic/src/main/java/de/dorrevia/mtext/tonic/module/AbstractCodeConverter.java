/*
 * Turns an enum action code into a "type:name" string and reads the type part back out of such a
 * string for subclasses. Codes implementing Code supply both parts themselves.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractCodeConverter implements Converter<Enum>
{  
  @Override
  public String convert(Enum value) throws SerializationException
  {
    if (value instanceof Code)
    {
      return ((Code) value).getSimpleClassName() + ":" + ((Code) value).getEnumName();
    }
    // For a plain enum constant such as Role.BUTTON this yields "Role:BUTTON".
    return value.getClass().getSimpleName() + ":" + value.name(); 
  }
  
  protected String getValueType(String convertedValue) throws SerializationException
  {
    if (convertedValue == null)
    {
      return null;
    }
    // With "Role:BUTTON" the colon sits at index 4, so the type returned is "Role". A string
    // without a colon is rejected.
    int idx = convertedValue.indexOf(':');
    if (idx < 0)
    {
      throw new SerializationException("Unknown action code type: " + convertedValue);
    }
    return convertedValue.substring(0, idx);
  }
}
