/*
 * Checked exception the serializer uses to wrap failures when writing or reading a control job,
 * with an optional message and cause.
 */
package de.dorrevia.moms.controljob.serializer;

public class ControlJobIOException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControlJobIOException() {
        super();
    }

    public ControlJobIOException(String message) {
        super(message);
    }

    public ControlJobIOException(Throwable cause) {
        super(cause);
    }

    public ControlJobIOException(String message, Throwable cause) {
        super(message, cause);
    }

}
