/*
 * Subtype of InternalLimitReachedException whose constructor passes message, printer name and
 * locations unchanged to super.
 */
package de.dorrevia.mtext.api;

public class AbsLimitReachedException extends InternalLimitReachedException {

    public AbsLimitReachedException(String message,
            String printerName,
            FormattingErrorLocation[] stackTrace) {
        super(message, printerName, stackTrace);
    }
}
