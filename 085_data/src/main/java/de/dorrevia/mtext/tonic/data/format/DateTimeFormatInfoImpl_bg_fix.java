package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_bg;

/**
 * Fix for the Bulgarian short date format.
 */
public class DateTimeFormatInfoImpl_bg_fix extends DateTimeFormatInfoImpl_bg
{
   @Override
   public String dateFormatShort()
   {
      // Short date pattern: day without a leading zero, two-digit month and year, then the quoted
      // literal and a period.
      return "d.MM.yy '\u0433'.";
   }

}
