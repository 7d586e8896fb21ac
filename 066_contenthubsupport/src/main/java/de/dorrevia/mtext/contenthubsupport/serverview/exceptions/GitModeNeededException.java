/*
 * A checked exception with no state of its own; each constructor hands its arguments unchanged to
 * the matching Exception constructor.
 */
package de.dorrevia.mtext.contenthubsupport.serverview.exceptions;

public class GitModeNeededException extends Exception {
    
    public GitModeNeededException() {
    }

    public GitModeNeededException(final String pMessage) {
        super(pMessage);
    }

    public GitModeNeededException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }

    public GitModeNeededException(final Throwable pCause) {
        super(pCause);
    }

    /**
     * Lets subclasses switch off suppressed exceptions or a writable stack trace, just as the
     * matching Exception constructor does.
     */
    protected GitModeNeededException(final String pMessage,
                                     final Throwable pCause,
                                     final boolean pEnableSuppression,
                                     final boolean pWritableStackTrace) {
        super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
    }
}
