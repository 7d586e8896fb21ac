package de.dorrevia.mtext.tonic.data.script.model;

import java.util.Date;

/**
 * Holds a JavaScript expression that is printed verbatim, such as a date constructor built by
 * getJSDate.
 */
public class LiteralObject extends Literal {

    private static final String DATE_PREFIX = "new Date(";

    /**
     * Constructor.
     *
     * @param value the literal value.
     */
    public LiteralObject(String value) {
        super(value);
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Literal#toString()
     */
    @Override
    public String toString() {
        return getValue();
    }

    // date literal

    /**
     * Gets the Javascript representation of the specified date.
     *
     * @param date the date to convert.
     * @return The Javascript date representation or <code>null</code> if the date is <code>null</code>.
     */
    public static String getJSDate(Date date) {
        if (date != null) {
            StringBuilder builder = new StringBuilder();

            builder.append(DATE_PREFIX);
            // getYear() counts from 1900, so 1900 is added back. getMonth() is zero-based like the
            // JavaScript Date constructor, so March is written as 2 with no adjustment.
            builder.append(1900 + date.getYear());
            builder.append(", ");
            builder.append(date.getMonth());
            builder.append(", ");
            builder.append(date.getDate());
            builder.append(")");

            return builder.toString();
        }
        return null;
    }

    /**
     * Checks if the specified value is a java script date value or not.
     *
     * @param value the value to check.
     * @return <code>true</code> if the value is probably a date otherwise <code>false</code>.
     */
    public static boolean isDateValue(String value) {
        // Only the prefix is checked; the rest of the expression is not parsed.
        return value != null && value.startsWith(DATE_PREFIX);
    }
}
