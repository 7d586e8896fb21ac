package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

/**
 * Formatter for primitive property values
 */
public class PrimitiveTypeFormatter extends ValueFormatter {

    public PrimitiveTypeFormatter(Object object) {
        // There is no null check here: a null value shows as the text "null".
        super(String.valueOf(object));
    }
}
