/*
 * Checked exception for an eraser configuration that cannot be loaded or parsed; each constructor
 * passes its message and/or cause unchanged to Exception.
 */
package de.dorrevia.mtext.eraser.core;

public class EraserConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public EraserConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public EraserConfigurationException(String message) {
        super(message);
    }

    public EraserConfigurationException(Throwable cause) {
        super(cause);
    }
}
