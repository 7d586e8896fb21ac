/*
 * Checked exception for eraser failures; each constructor passes its message, cause or both
 * straight to Exception.
 */
package de.dorrevia.mtext.eraser.core;

public class EraserException extends Exception {

    public EraserException(String message) {
        super(message);
    }

    public EraserException(Throwable cause) {
        super(cause);
    }

    public EraserException(String message, Throwable cause) {
        super(message, cause);
    }
}
