/*
 * Checked exception that carries, besides the message and cause, an integer error code, a
 * free-form type string and a collection of further ApplicationExceptions. The constructors set
 * only the message, the cause and the code; the type and the collection are filled in through
 * setters after construction.
 */
package de.dorrevia.moms.mdo.exceptions;

import java.util.Collection;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = -6446941345949272009L;
    private String type;
    /**
     * Stays 0 whenever a constructor without a code parameter is used, so a caller cannot tell an
     * explicit 0 from a code that was never set.
     */
    private int mErrorCode = 0;
    /**
     * Null until setAllExceptions is called; the setter stores the given collection reference
     * itself, so later changes to that collection show through getAllExceptions.
     */
    private Collection<ApplicationException> allExceptions;

    public ApplicationException() {
        super();
    }

    public ApplicationException(final Throwable pWrappedThrowable) {
        super(pWrappedThrowable);
    }

    public ApplicationException(final String pMessage) {
        super(pMessage);
    }

    public ApplicationException(final int pErrorCode, final String pMessage) {
        super(pMessage);
        mErrorCode = pErrorCode;
    }

    public ApplicationException(final String pMessage, final Throwable pWrappedThrowable) {
        super(pMessage, pWrappedThrowable);
    }

    public ApplicationException(final int pErrorCode, final String pMessage, final Throwable pWrappedThrowable) {
        super(pMessage, pWrappedThrowable);
        mErrorCode = pErrorCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int pErrorCode) {
        mErrorCode = pErrorCode;
    }

    public Collection<ApplicationException> getAllExceptions() {
        return allExceptions;
    }

    public void setAllExceptions(Collection<ApplicationException> allExceptions) {
        this.allExceptions = allExceptions;
    }
    
    
}
