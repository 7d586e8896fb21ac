package de.dorrevia.mtext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils
{
    /**
     * @param text input text to parse into a date
     * @param availablePatterns possible date formats to try out
     * @return date object if parsable, otherwise null
     */
    @SuppressWarnings("ConstantConditions")
    public static Date parseDate
    (
        String text, 
        String... availablePatterns
    )
    {
        Date result = null;
        // Patterns are tried in order and the first successful parse wins. Parse failures are
        // swallowed, including those caused by a null text. SimpleDateFormat is lenient by default
        // and parses a leading prefix, so an earlier pattern can match text meant for a later one.
        for (String pattern : availablePatterns)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            try
            {
                result = dateFormat.parse(text);
                if (result != null)
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        
        return result;
    }

    /**
     * @param date Date object to convert
     * @param datePattern format date object shall be converted to
     * @return formatted date string
     */
    public static String toString
    (
        Date date, 
        String datePattern
    )
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        String result = dateFormat.format(date);

        return result;
    }

    public static double getTimeSec
    (
        long startMillis
    )
    {
        long currentTimeMillis = System.currentTimeMillis();
        // The cast comes before the subtraction. For example, a start 1500 ms ago gives 1.5.
        double secs = ((double) currentTimeMillis - startMillis) / 1000.0;
        return secs;
    }
}
