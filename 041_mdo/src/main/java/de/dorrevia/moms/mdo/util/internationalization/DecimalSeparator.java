/*
 * Holds one static decimal separator, which starts as the German locale's and can be replaced at
 * runtime.
 */
package de.dorrevia.moms.mdo.util.internationalization;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalSeparator {

    /**
     * Dezimaltrennzeichen f&uuml;r die Formatierung, standardm&auml;&szlig;ig
     * das deutsche.
     */
    private static char separator = new DecimalFormatSymbols(Locale.GERMAN)
            .getDecimalSeparator();

    public static char getSeparator() {
        return separator;
    }

    /**
     * The change is global: every later call to getSeparator returns the new character.
     */
    public static void setSeparator(char separator) {
        DecimalSeparator.separator = separator;
    }
}
