package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

/**
 * General object formatter for custom objects.
 */
public class ObjectFormatter extends ValueFormatter {

    public ObjectFormatter(Object object) {
        // Null shows as "-". Any other object uses its toString text.
        super(object == null ? "-" : String.valueOf(object));
    }
}
