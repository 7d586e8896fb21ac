package de.dorrevia.mtext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

 public class DateTimeUtils
 {
    /**
     * Parses a date and returns the first Date instance that parses without exception or NULL if it fails for all specified formats.
     *
     * @param text             The text with the date in one of the predefined formats.
     * @param availablePatterns The supported formats for the date text.
     *
     * @return The date or NULL if it cannot be parsed.
     */
    public static Date parseDate(final String text, final String... availablePatterns)
    {
       // Patterns are tried in the given order. SimpleDateFormat.parse may stop before the end of
       // the text, so a shorter pattern listed first can match and drop the rest; put more
       // specific patterns first.
       Date result = null;
       for (String pattern : availablePatterns)
       {
          // Simple date format is not immutable and even not really thread save, therefore, an instance must be defined locally!
          SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
          try
          {
             result = dateFormat.parse(text);
             if (result != null)
             {
                return result;
             }
          }
          catch (Exception ignored)
          {
             // the date format did not work
          }
       }

       // Reached with null when there are no patterns or none parses; a null text fails inside the
       // catch and also ends here.
       return result;
    }

    /**
     * Formats a date instance to the specified date format pattern.
     *
     * @param date           The input date instance.
     * @param datePattern    The target format of the date.
     *
     * @return The formatted date.
     */
    public static String toString(final Date date, final String datePattern)
    {
       // Simple date format is not immutable and even not really thread save, therefore, an instance must be defined locally!
       SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
       final String result = dateFormat.format(date);
       return result;
    }

    public static double getTimeSec(final long startMillis)
    {
        final long currentTimeMillis = System.currentTimeMillis();
        // Converted to double to keep fractions: 1500 ms elapsed gives 1.5. The result is negative
        // if startMillis lies in the future.
        final double secs = ((double) currentTimeMillis - (double) startMillis) / 1000.0D;
        return secs;
    }
 }
