package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_da;

/**
 * Danish date format info with its own medium and short date patterns.
 */
public class DateTimeFormatInfoImpl_da_fix extends DateTimeFormatInfoImpl_da {
    // Override
    public String dateFormatMedium() {
        // Medium dates keep two-digit day and month and show the year in full.
        return "dd.MM.y";
    }

    // Override
    public String dateFormatShort() {
        // Short dates also use two-digit day and month, but only a two-digit year.
        return "dd.MM.yy";
    }


}
