package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;

import java.util.Date;

public class DataNodeValueSerializer
{

   /**
    * Marks the current time. It is serialized as "now", and getValue returns a new Date on every
    * call.
    */
   public static class CurrentDateTimeValue
   {
      /**
       * @return the current date
       */
      public Date getValue()
      {
         return new Date();
      }
   }

   /**
    * Format a value for serialization. The value can be
    * converted back into its existing type using the deserialize methods of this class.
    * 
    * @param value The object to serioalize.
    * @return The serialized value, an empty string if the object cannot be serialized.
    */
   public static String serialize(Object value)
   {
      // Unsupported types, including null, serialize to "".
      String result = "";
      if (value instanceof Boolean)
      {
         result = ((Boolean)value).toString();
      }
      else if (value instanceof String)
      {
         result = (String)value;
      }
      else if (value instanceof Date)
      {
         IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
         // Dates and numbers use Language.US with fixed arguments. The deserialize methods pass
         // the same ones, so stored text does not depend on the user's language.
         result =
               dateTimeFormatter.format((Date)value, Language.US, DateValueFormat.DateValueType.BOTH, 2);
      }
      else if (value instanceof CurrentDateTimeValue)
      {
         result = "now";
      }
      else if (value instanceof Number)
      {
         INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
         result = numberFormatter.format((Number)value, Language.US, -1, -1);
      }
      return result;
   }

   /**
    * De-serialize a single number from String to Number. Returns <code>null</code> for invalid
    * values.
    * 
    * @param value The number as a string
    * @return The number as a number value or <code>null</code>.
    */
   public static Number deserializeNumber(String value)
   {
      INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
      try
      {
         Number n = numberFormatter.parse(value, Language.US);
         return n;
      }
      catch (NumberFormatException e)
      {
         // A number format error becomes null instead of an exception.
         return null;
      }
   }

   public static Long deserializeWholeNumber(String value)
   {
      Number n = deserializeNumber(value);
      if (n instanceof Long)
      {
         return (Long)n;
      }
      // Other numbers are accepted only without a fraction: 3.0 gives 3, and 3.5 gives null. An
      // unparsable string also gives null.
      if (n != null && n.doubleValue() == n.longValue())
      {
         return n.longValue();
      }
      else
      {
         return null;
      }
   }

   public static Boolean deserializeBoolean(String value)
   {
      if (value != null)
      {
         // Case-sensitive: only exactly "true" or "false" match. Anything else, including null,
         // gives null.
         if (value.equals(Boolean.TRUE.toString()))
         {
            return Boolean.TRUE;
         }
         else if (value.equals(Boolean.FALSE.toString()))
         {
            return Boolean.FALSE;
         }
      }
      return null;
   }

   public static Date deserializeDateTime(String value)
   {
      try
      {
         IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
         return dateTimeFormatter.parse(value, Language.US, DateValueFormat.DateValueType.BOTH, 2);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }

   /**
    * Parse a date string. In case of errors
    * <code>null</code> is returned.
    * 
    * @param value The value to be parsed as a string
    * @return The parsed date value or <code>null</code>, if the string cannot be parsed.
    */
   public static Date deserializeDate(String value)
   {
      try
      {
         IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
         return dateTimeFormatter.parse(value, Language.US, DateValueFormat.DateValueType.DATE, 2);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }

   /**
    * Parse a time string. In case of errors
    * <code>null</code> is returned.
    * 
    * @param value The value to be parsed as a string
    * @return The parsed time value or <code>null</code>, if the string cannot be parsed.
    */
   public static Date deserializeTime(String value)
   {
      try
      {
         IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
         return dateTimeFormatter.parse(value, Language.US, DateValueFormat.DateValueType.TIME, 2);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }

   public static Object deserializeValue(Object value, DataType dataType)
   {
      if (DataType.NUMBER.equals(dataType))
      {
         // Values already of the target type pass through unchanged.
         if (!(value instanceof Number))
         {
            return deserializeNumber(value.toString());
         }
      }
      else
         if (DataType.DATETIME.equals(dataType))
         {
            if (!(value instanceof Date))
            {
               // Tries date and time together, then date only, then time only. Returns null if
               // none of them parses.
               Date dateValue = DataNodeValueSerializer.deserializeDateTime(value.toString());
               if (dateValue == null)
                  dateValue = DataNodeValueSerializer.deserializeDate(value.toString());
               if (dateValue == null)
                  dateValue = DataNodeValueSerializer.deserializeTime(value.toString());
               return dateValue;
            }
         }
         else
            if (DataType.BOOLEAN.equals(dataType))
            {
               // Booleans are always re-parsed from their string form: a Boolean stays the same,
               // and other text becomes null unless it is exactly "true" or "false".
               return deserializeBoolean(value.toString());
            }
      // Other data types and values already of the target type are returned as given.
      return value;
   }
}
