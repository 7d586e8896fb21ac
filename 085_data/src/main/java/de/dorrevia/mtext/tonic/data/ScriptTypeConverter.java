/*
 * Converts a ScriptType to its lowercase name and back, matching names regardless of case.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class ScriptTypeConverter implements Converter<ScriptType>
{
   @Override
   public String convert(ScriptType value) throws SerializationException
   {
      // Locale.ROOT keeps the case mapping independent of the default locale, so names round-trip
      // the same on every system.
      return value.toString().toLowerCase(Locale.ROOT);
   }

   @Override
   public ScriptType deconvert(String convertedValue) throws SerializationException
   {
      try
      {
         // Null or unknown text yields DEFAULT instead of an error: "String" gives STRING, "foo"
         // gives DEFAULT.
         return convertedValue == null ? ScriptType.DEFAULT : ScriptType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
      }
      catch (IllegalArgumentException e)
      {
         // fallback
         return ScriptType.DEFAULT;
      }
   }
}
