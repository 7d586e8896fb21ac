package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Exception class for all errors that occurs on the javawrapper side only.
 * 
 * <p>Errors on the server-side are reported separately.
 */
public class MTextException extends Exception {

    /**
     * Indentation for the reasons header in toString output.
     */
    private static final String REASONS_TITLE = "        Reasons:";

    /**
     * Indentation placed before each reason line in toString output.
     */
    private static final String REASON_PREFIX = "                ";

    /**
     * Appended directly after the class name with no space, giving
     * "de.dorrevia.mtext.api.MTextException(no message)".
     */
    private static final String NO_MESSAGE = "(no message)";

    /**
     * Unmodifiable view of the reasons. Elements may be any object when passed through the
     * Collection or Iterator constructors.
     */
    private final Collection mReasons;

    /**
     * Constructs an exception.
     */
    public MTextException() {
        // The casts pick the (String, Throwable) overload. A bare null would be ambiguous with the
        // Collection and Iterator constructors.
        this((String) null, (Throwable) null);
    }

    /**
     * Constructs an exception with a specified message.
     *
     * @param message the message describing the error.
     */
    public MTextException(String message) {
        this(message, (Throwable) null);
    }

    /**
     * Constructs an exception with specified message and a parent
     * exception. The parent is only kept as a reason if it is an mText
     * exception.
     *
     * @param message the message describing the error.
     * @param reason  the parent exception.
     */
    public MTextException(String message, Throwable reason) {
        // Any throwable becomes the standard cause, even one that is not kept as a reason below.
        super(message, reason);

        ArrayList tmp = new ArrayList();
        if (reason != null) {
            // Only mText exceptions are kept as reasons. Other throwables are reachable only
            // through getCause and do not appear in toString.
            if ((reason instanceof MTextException)
                || (reason instanceof MTextRuntimeException)) {
                tmp.add(reason);
            }
        }

        mReasons = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Constructs an exception with specified message and a collection of
     * reasons.
     *
     * @param message the message describing the error.
     * @param reasons the collection of reasons for this error or
     *                <code>null</code> if no reasons are passed.
     */
    public MTextException(String message, Collection reasons) {
        super(message);

        // The caller's collection is wrapped, not copied. Later changes to it remain visible
        // through getReasons. A null argument yields an empty reason list.
        Collection tmp = null;
        if (reasons != null) {
            tmp = reasons;
        } else {
            tmp = new ArrayList();
        }

        mReasons = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Constructs an exception with specified message and an iterator of
     * reasons.
     *
     * @param message the message describing the error.
     * @param reasons the iterator of reasons for this error.
     */
    public MTextException(String message, Iterator reasons) {
        // No cause is set here. The reasons are reachable only through getReasons.
        super(message);

        ArrayList tmp = new ArrayList();
        // Drains the iterator completely. A null iterator throws NullPointerException.
        while (reasons.hasNext()) {
            tmp.add(reasons.next());
        }

        mReasons = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Returns the reasons for the exception.
     *
     * @return an iterator on the reason objects. The reason objects can be
     *         sub classes of any class. Use instance of tests to find out if it
     *         is a throwable.
     */
    public Iterator getReasons() {
        return mReasons.iterator();
    }

    /**
     * Gets the first reason for the current exception.
     *
     * @return the first reason of the exception or <code>null</code> when no
     *         reasons are set.
     */
    public Throwable getFirstReason() {
        // The first reason must be a Throwable. Any other object stored through the Collection or
        // Iterator constructors makes the cast fail.
        Iterator it = getReasons();

        if (it.hasNext()) {
            return (Throwable) it.next();
        } else {
            return null;
        }
    }

    /**
     * returns the message of the exception. If the exception has no detailed
     * message, the class name followed by "(no message)" is returned.
     *
     * @return the message, if not null; the classname is used otherwise.
     */
    public String getMessage() {
        String result = super.getMessage();
        // Never returns null: a missing message is replaced by the class name plus "(no message)".
        return (result == null) ? (getClass().getName() + NO_MESSAGE) : result;
    }

    /**
     * Returns the formatted class name, its message and all the contained
     * reasons to the exception.
     *
     * @return a formatted string
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getName());
        result.append(": ");
        result.append(getMessage());

        // With no reasons, the result is a single line: "class: message".
        if (!mReasons.isEmpty()) {
            // Uses the platform line separator, or "\r\n" when that property is unset.
            String crlf = System.getProperty("line.separator", "\r\n");
            result.append(crlf);
            result.append(REASONS_TITLE);

            for (Iterator it = getReasons(); it.hasNext();) {
                Object next = it.next();
                result.append(crlf);
                result.append(REASON_PREFIX);

                // A nested mText exception writes its own multi-line text here. Only its first
                // line receives REASON_PREFIX.
                if (next instanceof Throwable) {
                    result.append(((Throwable) next).toString());
                } else {
                    // Non-throwable reasons are appended as text, and a null reason prints as
                    // "null".
                    result.append(next);
                }
            }
        }

        return result.toString();
    }
}
