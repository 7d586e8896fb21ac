package de.dorrevia.jni.util.library;

/**
 * Checked exception thrown by {@link JNIUtilNative} and {@link de.dorrevia.jni.util.JNIUtil}.
 */
public class JNIUtilException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across recompiles.
     */
    private static final long serialVersionUID = 2711342173624323547L;

    public JNIUtilException(String message) {
        super(message);
    }
}
