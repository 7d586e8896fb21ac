package de.dorrevia.mtext.tonic.exception;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

/**
 * Base class that implements identifying the proper exception handler.
 */
public abstract class HandlerPriorityException extends java.lang.Exception implements ISourceIdException {
    /**
     * Stays null until setSourceId is called; no constructor sets it.
     */
    private String mSourceId;

    protected HandlerPriorityException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    protected HandlerPriorityException(Throwable pCause) {
        super(pCause);
    }

    protected HandlerPriorityException(String pMessage) {
        super(pMessage);
    }

    protected HandlerPriorityException() {
        super();
    }

    /**
     * Returns the current preferred ContextExceptionHandler. If at least one handler exists a handler will be returned, where
     * a handler implementing PriorityExceptionHandler is preferred.
     * @return The current preferred ContextExceptionHandler or null if not exists.
     */
    public static ContextExceptionHandler findProperHandler() {
        return findProperHandler(null);
    }

    /**
     * Returns the current preferred ContextExceptionHandler for the given exception.
     * @param pHandledException The exception that is supposed to be handled, may be null.
     * A preferred handler is either:
     * a) a PriorityExceptionHandler that claims to be preferred for the given exception or
     * b) the most recently registered PriorityExceptionHandler or
     * c) the most recently registered handler.
     * @return The most preferred handler or null if no ExceptionHandler is registered in the application context.
     */
    public static ContextExceptionHandler findProperHandler(Exception pHandledException) {
        // The registry is asked again on every call, so handlers registered after the exception
        // was created still count.
        List<ContextExceptionHandler> contextExceptionHandlers = ContextRegistry.getInstance().getAll(ContextExceptionHandler.class);
        // Find the current most preferred. If some handler exists it will be a handler registered most recently
        // unless some other handler claims to be more preferred
        ContextExceptionHandler result = null;
        // Starting at -1, below every rank handlerPriority returns, means the first handler looked
        // at is always taken when the list is not empty.
        int resultPriority = -1;
        // This is the best rank a handler can reach: 2 only when an exception is given that a
        // handler may claim, otherwise 1.
        int highestHandlerPriority = (pHandledException != null ? 2 : 1);

        // Iterate through all handlers, most recent first, and find the best match for being preferred.
        // Among handlers of equal priority the most recently registered one wins.
        if (!contextExceptionHandlers.isEmpty()) {
            for (int i = contextExceptionHandlers.size() - 1; i >= 0; i--) {
                final ContextExceptionHandler contextExceptionHandler = contextExceptionHandlers.get(i);
                final int contextExceptionHandlerPriority = handlerPriority(contextExceptionHandler, pHandledException);
                // Strict > keeps the handler seen first on a tie. Because the loop runs from the
                // end of the list, a later entry beats an earlier one of equal rank.
                if(contextExceptionHandlerPriority > resultPriority) {
                    result = contextExceptionHandler;
                    resultPriority = contextExceptionHandlerPriority;
                    if(resultPriority > highestHandlerPriority)
                        break;
                }
            }
        }

        return result;

    }

    /**
     * Ranks a handler. A plain handler is 0, a PriorityExceptionHandler is 1, and one that claims
     * the given non-null exception is 2. With a null exception no handler ranks above 1, so the
     * no-argument findProperHandler picks the last PriorityExceptionHandler, or else the last
     * handler.
     */
    private static int handlerPriority(ContextExceptionHandler handler, Exception pHandledException) {
        int result = 0;
        if (handler instanceof PriorityExceptionHandler) {
            result = 1;
            if (pHandledException != null) {
                if (((PriorityExceptionHandler)handler).isPrefferedFor(pHandledException)) {
                    result = 2;
                }
            }
        }
        return result;
    }

    /**
     * A convenience method that lets the given exception handle itself, see {@link #handle()}.
     * Does nothing if the given exception is null.
     * @param pHandlerPriorityException The exception that will be handled.
     */
    public static void globalHandler(HandlerPriorityException pHandlerPriorityException) {
        if (pHandlerPriorityException != null)
            pHandlerPriorityException.handle();
    }

    /**
     * Handles this exception, usually by redirecting it to the currently most preferred exception handler.
     * The behaviour when no handler is found depends on the implementing class.
     */
    protected abstract void handle();

    // Part of the ISourceIdException - implementation
    @Override
    public void setSourceId(String pSourceId) {
        mSourceId = pSourceId;
    }

    // Part of the ISourceIdException - implementation
    @Override
    public String getSourceId() {
        return mSourceId;
    }
}
