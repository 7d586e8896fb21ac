package de.dorrevia.util.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * This exception class supports chaining of causes and initializing of stack traces.
 *
 */
public class KWException extends Exception {
    /**
     * Constructs a new KWException with the specified detail message.
     */
    public KWException(String message) {
        this(message, (Exception)null);
    }

    /**
     * Constructs a KWException with the specified detail message and nested
     * exception.
     *
     * @param message The detail message.
     * @param cause   Nested exception
     */
    public KWException(String message, Exception cause) {
        super(message, cause);
    }


    /**
     * Constructs a new KWException with <code>null</code> as its detail message.
     */
    public KWException() {
        // The cast picks the cause constructor over the String one, which would otherwise be
        // ambiguous for null; the message stays null.
        this((Exception)null);
    }


    /**
     * Constructs a KWException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     *
     * @param cause nested exception
     */
   public KWException(Exception cause) {
       super(cause);
   }


    /**
     * Returns the original exception (if any).
     */
    public Exception getNestedException() {
        // Every constructor sets the cause to an Exception or null, and Throwable then rejects
        // initCause, so this cast cannot fail.
        return (Exception) getCause();
    }


    /**
     * Returns a stack trace of this exception as a String object.
     *
     * @return Stack trace as a String
     */
    protected String getStackTraceAsString() {
        StringWriter stringwriter = new StringWriter();
        PrintWriter  writer       = new PrintWriter(stringwriter);

        // The leading line break puts the trace on its own line when appended after other text.
        writer.println();
        printStackTrace(writer);
        writer.close();
        try {
            // Closing a StringWriter has no effect, but it declares IOException, so the exception
            // text is returned instead.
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
            // Only one level of cause is appended, each on a tab-indented line.
            result += "\n\t" + nestedException.toString();

            // For InvocationTargetException, there is a 2nd level of nesting
            if (nestedException instanceof InvocationTargetException) {
                Throwable t = ((InvocationTargetException)nestedException).getTargetException();
                // With no target, only the wrapper's line appears.
                if (t != null)
                    result += "\n\t" + t.toString();
            }
        }
        return result;
    }
}
