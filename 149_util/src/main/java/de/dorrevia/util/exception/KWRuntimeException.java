package de.dorrevia.util.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This exception class supports chaining of causes and initializing of stack traces.
 *
 */
public class KWRuntimeException extends RuntimeException {

    /**
     * Constructs a new KWRuntimeException with the specified detail message.
     */
    public KWRuntimeException(String message) {
        this(message, null);
    }


    /**
     * Constructs a KWRuntimeException with the specified detail message and 
     * nested exception.
     *
     * @param message   detail message
     * @param cause     source of the exception (another exception, etc.)
     */
    public KWRuntimeException(String message, Exception cause) {
        super(message, cause);
    }


    /**
     * Constructs a new KWRuntimeException with <code>null</code> as its detail message.
     */
    public KWRuntimeException() {
        // The cast selects the cause constructor; a bare null would match both the String and
        // Exception constructors.
        this((Exception)null);
    }


    /**
     * Constructs a KWRuntimeException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     *
     * @param cause nested exception
     */
   public KWRuntimeException(Exception cause) {
       super(cause);
   }


    /**
     * Returns the original exception (if any).
     */
    public Exception getNestedException() {
        // The cause is always an Exception or null, because Throwable refuses initCause once a
        // constructor has set it.
        return (Exception)getCause();
    }


    /**
     * Returns a stack trace of this exception as a String object.
     *
     * @return Stack trace as a String
     */
    protected String getStackTraceAsString() {
        StringWriter stringwriter = new StringWriter();
        PrintWriter  writer       = new PrintWriter(stringwriter);

        // Starts the trace on a fresh line when appended after other text.
        writer.println();
        printStackTrace(writer);
        writer.close();
        try {
            // StringWriter.close does nothing, yet its declared IOException must be caught.
            stringwriter.close();
        } catch (IOException ex) {
            return ex.toString();
        }

        return stringwriter.toString();
    }


    /**
     * Returns a string representation of this exception. This includes this
     * exception's class name, this exception's detail message and the string
     * representation of the nested exception (if any).
     *
     * @return Exception in text form
     */
    public String toString() {
        String    result    = super.toString();
        Throwable nestedException = getCause();

        if (nestedException != null) {
            // Only the direct cause is appended; an InvocationTargetException's target is not
            // unwrapped here.
            result += "\n\t" + nestedException.toString();
        }
        return result;
    }
}
