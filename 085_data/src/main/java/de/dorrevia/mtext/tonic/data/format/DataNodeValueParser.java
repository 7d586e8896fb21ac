/*
 * Parses a string with an optional format, treating null input as the empty string.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;

public class DataNodeValueParser
{
   private DataNodeValueParser()
   {
   }

   public static <T> Object parseValue(AbstractValueFormat<T> format, String value, Language language)
   {
      if (value == null)
      {
         value = "";
      }

      if (format == null)
      {
         return value;
      }
      AbstractValueFormat.ParseResult<T> result = format.parse(value, language);
      // A failed parse yields the input string, and getValue is never called on an error result.
      return result.isError() ? value : result.getValue();
   }
}
