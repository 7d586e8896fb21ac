package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Supports the serialization and deserialization of data model node values.
 */
public class DataModelNodeValueSerializer
{
	/**
	 * Serializes a data model node value, which may belong to either of the following types:
	 * <ul>
	 * <li>text: {@link java.lang.String}</li>
	 * <li>number: {@link java.lang.Number}</li>
	 * <li>DATETIME, DATE, TIME: {@link java.util.Date}</li>
	 * <li>BOOLEAN: {@link java.lang.Boolean}</li>
	 * </ul>
	 * The method also supports serialization of special data model node values like CurrentDateTimeValue and therefore returns "now".
	 * @param aValue the value to be serialized; may be null
	 * @return the serialized value; at least an empty string, in any case
	 */
	public static String serialize(Object aValue)
	{
		// Null and any type not handled below come back as this empty string, never as null.
		String ret = "";
		if (aValue instanceof Boolean)
		{
			ret = ((Boolean)aValue).toString();
		}
		else if (aValue instanceof String)
		{
			ret = (String)aValue;
		}
		else if (aValue instanceof Date)
		{
			// The date pattern is shared with deserializeDateTime so serialized dates parse back,
			// e.g. "Mar 5, 2020 3:07:09 PM".
			DateFormat dtf = getDateTimeFormat();
			ret = dtf.format((Date)aValue);
		}
		else if (aValue instanceof DataModelNodeValidation.CurrentDateTimeValue)
		{
			ret = "now";
		}
		else if (aValue instanceof Number)
		{
			// Locale.US fixes '.' as the decimal separator whatever the default locale is. With
			// grouping off and up to 9 fraction digits (overriding the pattern's 3), 1234.5
			// becomes "1234.5" and 1.123456789 becomes "1.123456789".
			NumberFormat rf = new DecimalFormat("#,##0.###;-#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
			rf.setGroupingUsed(false);
			rf.setMaximumFractionDigits(9);
			ret = rf.format(aValue);
		}
		return ret;
	}

	/**
	 * Deserializes a number value which was retrieved due to {@link #serialize(Object)}.
	 * @param aNumberText the number to be deserialized; must not be null
	 * @return the deserialized number value; null if the parsing of the number fails
	 */
	public static Number deserializeNumber(String aNumberText)
	{
		// The ParsePosition overload never throws, and it shows how far parsing got.
		ParsePosition pp = new ParsePosition(0);
		NumberFormat rf = new DecimalFormat("#,##0.###;-#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
		// With grouping off, "1,234" stops at the comma and is rejected by the length check below.
		rf.setGroupingUsed(false);
		Number n = rf.parse(aNumberText, pp);
		if (n != null)
		{
			// A parse that ends early counts as a failure: "12abc" parses 12 but stops at index 2
			// of 5, so null is returned.
			if ((pp.getErrorIndex() != -1) || (pp.getIndex() != aNumberText.length()))
			{
				n = null;
			}
		}
		return n;
	}

	/**
	 * Deserializes a whole number value which was retrieved due to {@link #serialize(Object)}.
	 * @param aNumberText the number to be deserialized; must not be null
	 * @return the deserialized whole number value; null if the parsing of the number fails
	 *    or the number was parsed as a floating point number due to number format reasons
	 */
	public static Long deserializeWholeNumber(String aNumberText)
	{
		Number n = deserializeNumber(aNumberText);
		// DecimalFormat returns a Long for whole values that fit into a long and a Double
		// otherwise. So "42" gives 42 and "42.5" gives null, as does a value beyond the long
		// range.
		return n instanceof Long ? (Long)n : null;
	}

	/**
	 * Deserializes a boolean value which was retrieved due to {@link #serialize(Object)}.
	 * @param aBooleanText the boolean value to be deserialized; may be null
	 * @return the deserialized boolean value; null if the parsing of the Boolean fails
	 */
	public static Boolean deserializeBoolean(String aBooleanText)
	{
		Boolean ret = null;
		if (aBooleanText != null)
		{
			// The match is exact and case-sensitive, so only "true" and "false" are accepted;
			// "TRUE" gives null.
			if (aBooleanText.equals(Boolean.TRUE.toString()))
			{
				ret = Boolean.TRUE;
			}
			else if (aBooleanText.equals(Boolean.FALSE.toString()))
			{
				ret = Boolean.FALSE;
			}
		}
		return ret;
	}

	/**
	 * Deserializes a date that was serialized by passing it to the {@link #serialize(Object)} method.
	 * @param aDateTimeText the date and time text to be parsed
	 * @return the parsed date; null if the parsing fails
	 */
	public static Date deserializeDateTime(String aDateTimeText)
	{
		try
		{
			DateFormat dtf = getDateTimeFormat();
			// With lenient parsing off, out-of-range fields such as "Feb 30" fail instead of
			// rolling over into the next month.
			dtf.setLenient(false);
			return dtf.parse(aDateTimeText);
		}
		catch (ParseException pe)
		{
		}
		return null;
	}

	/**
	 * Deserializes a date given in the format "MMM d, y".
	 * @param aDateText the date text to be parsed
	 * @return the parsed date; null if the parsing fails
	 */
	public static Date deserializeDate(String aDateText)
	{
		try
		{
			// A new format is made on each call because SimpleDateFormat is not thread-safe.
			DateFormat dtf = new SimpleDateFormat("MMM d, y", Locale.US);
			dtf.setLenient(false);
			return dtf.parse(aDateText);
		}
		catch (ParseException pe)
		{
		}
		return null;
	}

	/**
	 * Deserializes a time given in the format "h:mm:ss a".
	 * @param aTimeText the time text to be parsed
	 * @return the parsed time; null if the parsing fails
	 */
	public static Date deserializeTime(String aTimeText)
	{
		try
		{
			// Only time fields are parsed, so the date part of the result is Jan 1, 1970.
			DateFormat dtf = new SimpleDateFormat("h:mm:ss a", Locale.US);
			dtf.setLenient(false);
			return dtf.parse(aTimeText);
		}
		catch (ParseException pe)
		{
		}
		return null;
	}

	/**
	 * Deserializes the given value according to the specified data type.
	 * <ul>
	 * <li>Date and time are retrieved using the {@link #deserializeDateTime(String)} method,
	 * falling back to {@link #deserializeDate(String)} and {@link #deserializeTime(String)}.</li>
	 * <li>Numbers are retrieved using the {@link #deserializeNumber(String)} method.</li>
	 * <li>Boolean values are retrieved using the {@link #deserializeBoolean(String)} method.</li>
	 * <li>If the origin data type is {@link DataModelNodeDataType#TEXT} or if the value is
	 * already deserialized, it is passed as it is.
	 * </ul>
	 * NULL dates, numbers or Boolean values are returned if the deserialization fails.
	 * @param aValue the value to be deserialized; this value offers a toString() method which is used to retrieve the textual information
	 * @param aDataType the data type of the value
	 * @return the deserialized value, a NULL value if the deserialization fails
	 */
	public static Object deserializeValue(Object aValue, DataModelNodeDataType aDataType)
	{
		// TEXT and any other data type pass through unchanged, and so do values that are already
		// of the target type.
		Object ret = aValue;
		if (DataModelNodeDataType.NUMBER.equals(aDataType))
		{
			if (!(aValue instanceof Number))
			{
				// For NUMBER, DATETIME and BOOLEAN, aValue must not be null, because toString() is
				// called on it.
				ret = deserializeNumber(aValue.toString());
			}
		}
		else if (DataModelNodeDataType.DATETIME.equals(aDataType))
		{
			if (!(aValue instanceof Date))
			{
				// The full date-time pattern is tried first, then date only, then time only. "Mar
				// 5, 2020" fails the first and matches the second.
				Date date = deserializeDateTime(aValue.toString());
				if (date == null)
				{
					date = deserializeDate(aValue.toString());
				}
				if (date == null)
				{
					date = deserializeTime(aValue.toString());
				}
				ret = date;
			}
		}
		else if (DataModelNodeDataType.BOOLEAN.equals(aDataType))
		{
			// A Boolean is also routed through toString(), so Boolean.TRUE becomes "true" and then
			// TRUE again.
			ret = deserializeBoolean(aValue.toString());
		}
		return ret;
	}

	/**
	 * Returns a date time format for serializing or deserializing a date
	 * @return a date time format which is lenient
	 */
	private static DateFormat getDateTimeFormat()
	{
		// A fresh instance is returned on each call, because SimpleDateFormat is not thread-safe
		// and deserializeDateTime changes its leniency.
		return new SimpleDateFormat("MMM d, y h:mm:ss a", Locale.US);
	}
}
