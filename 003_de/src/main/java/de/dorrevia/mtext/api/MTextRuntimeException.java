package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Runtime exception related for all freestyle exceptions thrown during normal
 * execution of mText.
 */
public class MTextRuntimeException extends RuntimeException {

    /**
     * Unmodifiable view of the reasons. Elements may be any object when passed through the
     * Collection constructor.
     */
    private final Collection reasons;

    /**
     * Constructs an exception.
     */
    public MTextRuntimeException() {
        // The casts pick the (String, Throwable) overload instead of the Collection one.
        this((String) null, (Throwable) null);
    }

    /**
     * Constructs an exception with a specified message.
     * 
     * @param message
     *            the message describing the error.
     */
    public MTextRuntimeException(String message) {
        this(message, (Throwable) null);
    }

    /**
     * Constructs an exception with specified message and a parent reason.
     * 
     * @param message
     *            the message describing the error.
     * @param reason
     *            the parent reason.
     */
    public MTextRuntimeException(String message, Throwable reason) {
        // Only the message goes to the superclass, so getCause stays null. The reason is kept
        // solely in the reason list.
        super(message);
        ArrayList tmp = new ArrayList();
        // Unlike MTextException, any non-null throwable becomes a reason, not only mText
        // exceptions.
        if (reason != null) {
            tmp.add(reason);
        }
        reasons = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Constructs an exception with specified message and a collection of
     * reasons.
     * 
     * @param message
     *            the message describing the error.
     * @param reasons
     *            the collection of reasons for this error or <code>null</code>
     *            if no reasons are passed.
     */
    public MTextRuntimeException(String message, Collection reasons) {
        super(message);
        // The given collection is wrapped, not copied, so later caller changes show through. Null
        // yields an empty list.
        Collection tmp = null;
        if (reasons != null) {
            tmp = reasons;
        } else {
            tmp = new ArrayList();
        }
        this.reasons = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Returns the reasons for the exception.
     * 
     * @return an iterator on the reason objects. The reason objects can be sub
     *         classes of any class. Use instance of tests to find out if it is a
     *         throwable.
     */
    public Iterator getReasons() {
        return reasons.iterator();
    }

    /**
     * Gets the first reason for the current exception.
     * 
     * @return the first reason of the exception or <code>null</code> when
     *         no reasons are set.
     */
    public Throwable getFirstReason() {
        Iterator it = getReasons();
        if (it.hasNext()) {
            // Assumes the first reason is a Throwable. A non-throwable element from the Collection
            // constructor makes this cast fail.
            return (Throwable) it.next();
        } else {
            return null;
        }
    }
}
