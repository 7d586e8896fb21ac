/*
 * Checked exception that only carries a message, handed unchanged to Exception's constructor.
 */
package de.dorrevia.mtext.bidi;

public class BidiException extends Exception {
    @SuppressWarnings("WeakerAccess")
    public BidiException(String expression) {
        super(expression);
    }
}
