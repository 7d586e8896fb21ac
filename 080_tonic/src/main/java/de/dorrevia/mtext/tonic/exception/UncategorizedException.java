package de.dorrevia.mtext.tonic.exception;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

/**
 * The UncategorizedException should be treated like RuntimeExceptions. An exception handler is chosen and the
 * exception is passed to it; if no handler exists, the exception is logged and rethrown as a RuntimeException.
 */
public abstract class UncategorizedException extends HandlerPriorityException {
    /**
     * All constructors only pass through to HandlerPriorityException. The source id must be set
     * separately through setSourceId.
     */
    public UncategorizedException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public UncategorizedException(Throwable pCause) {
        super(pCause);
    }

    public UncategorizedException(String pMessage) {
        super(pMessage);
    }

    public UncategorizedException() {
        super();
    }

    // Scans the registered exception handlers for a suited handler. If a handler is found, the exception will be redirected to this handler
    // for processing. If no handler is set in the current context, the exception is logged and wrapped in a RuntimeException.
    @Override
    protected void handle() {
        // we have to find the currently preferred Exceptionhandler in the current context
        final ContextExceptionHandler contextExceptionHandler = findProperHandler(this);

        // in case a context exceptionhandler is found, the exception will be handled by
        // this context exceptionhandler without handling the exception itself...
        if(contextExceptionHandler != null)
            contextExceptionHandler.handleUncategorizedException(this);
        else {
            // The exception is logged before it is wrapped, so the error is recorded even if the
            // thrown RuntimeException is caught and dropped further up.
            StaticLoggerFactory.getLogger(this.getClass()).error("Unhandled exception", this);
            throw new RuntimeException("Unhandled exception", this);
        }
    }
}
