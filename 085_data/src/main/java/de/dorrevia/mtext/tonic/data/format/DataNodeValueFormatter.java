/*
 * Formats a value, treating null as the empty string and falling back to its toString when the
 * format is null or returns null.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;

public class DataNodeValueFormatter
{
   public static String format(AbstractValueFormat format, Object value, Language lang)
   {
      if (value == null)
      {
         value = "";
      }
      String result = format == null ? null : format.format(value, lang);
      return result == null ? value.toString() : result;
   }

   private DataNodeValueFormatter()
   {
   }
}
