/*
 * Subtype of InternalLimitReachedException whose constructor passes message, printer name and
 * locations unchanged to super.
 */
package de.dorrevia.mtext.api;

public class ClmLimitReachedException extends InternalLimitReachedException {

    public ClmLimitReachedException(String message,
            String printerName,
            FormattingErrorLocation[] stackTrace) {
        super(message, printerName, stackTrace);
    }
}
