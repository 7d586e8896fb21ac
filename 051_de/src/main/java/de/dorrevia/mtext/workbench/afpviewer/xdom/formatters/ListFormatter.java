/*
 * Renders a list value with List.toString; a null list yields null rather than "-".
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

import java.util.List;

/** 
 * Formatter for list property values.
 */

public class ListFormatter extends ValueFormatter {

    /**
     * The cast throws ClassCastException when the object is not a List.
     */
    public ListFormatter(Object object) {
        super(format((List<?>) object));
    }

    private static String format(List<?> list) {
        return list != null ? list.toString() : null;
    }
}
