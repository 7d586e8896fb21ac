/*
 * Checked exception thrown when MGraf output cannot be produced, for example when a serializer
 * class cannot be instantiated.
 */
package de.dorrevia.mtext.editor.model.graf;

public class MGrafSerializationFailedException extends Exception {
    public MGrafSerializationFailedException() {
    }

    public MGrafSerializationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MGrafSerializationFailedException(String message) {
        super(message);
    }

    public MGrafSerializationFailedException(Throwable cause) {
        super(cause);
    }
}
