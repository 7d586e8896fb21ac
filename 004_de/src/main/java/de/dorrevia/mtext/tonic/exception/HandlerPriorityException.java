package de.dorrevia.mtext.tonic.exception;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

/**
 *
 * This class facilitates exceptions which have an associated optimal handler from which they should be called back. The choice depends
 * on the priority of the handler.
 *
 */
public abstract class HandlerPriorityException extends Exception implements ISourceIdException {

    /**
     * The ID identifying the exception source.
     */
    private String mSourceId;

    /**
     * Delegates to
     * {@link Exception#Exception(String, Throwable)}.
     *
     * @param message message of the exception
     * @param cause   cause of the exception
     */
    protected HandlerPriorityException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Delegates to
     * {@link Exception#Exception(Throwable)}.
     *
     * @param cause cause of the exception
     */
    protected HandlerPriorityException(Throwable cause) {
        super(cause);
    }

    /**
     * Delegates to
     * {@link Exception#Exception(String)}.
     *
     * @param message message of the exception
     */
    protected HandlerPriorityException(String message) {
        super(message);
    }

    /**
     * Delegates to
     * {@link Exception#Exception()}.
     */
    protected HandlerPriorityException() {
        super();
    }

    /**
     * gets the proper handler for exceptions in general.
     *
     * @return the handler that should receive notifications of errors
     */
    public static ContextExceptionHandler findProperHandler() {
        // Without an exception no handler can reach priority 2, so any PriorityExceptionHandler
        // wins over a plain one.
        return findProperHandler(null/* handledException */);
    }

    /**
     * gets the proper handler for the exception provided
     *
     * @param handledException handledException
     * @return the handler that should receive notifications of given exception
     */
    public static ContextExceptionHandler findProperHandler(Exception handledException) {
        List<ContextExceptionHandler> contextExceptionHandlers = ContextRegistry.getInstance()
                .getAll(ContextExceptionHandler.class);
        ContextExceptionHandler result = null;
        // Starts below 0 so even a plain handler is chosen; null is returned only when no handler
        // is registered.
        int resultPriority = -1;
        final int highestHandlerPriority = handledException != null ? 2 : 1;
        if (!contextExceptionHandlers.isEmpty()) {
            // Walks from the end of the list; with the strict comparison, a tie keeps the handler
            // nearer the end.
            for (int i = contextExceptionHandlers.size() - 1; i >= 0; --i) {
                ContextExceptionHandler contextExceptionHandler = contextExceptionHandlers.get(i);
                int contextExceptionHandlerPriority = handlerPriority(contextExceptionHandler, handledException);
                if (contextExceptionHandlerPriority > resultPriority) {
                    result = contextExceptionHandler;
                    resultPriority = contextExceptionHandlerPriority;
                    if (resultPriority > highestHandlerPriority) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 0 for a plain handler, 1 for a PriorityExceptionHandler, 2 if it also prefers the given
     * exception.
     */
    private static int handlerPriority(ContextExceptionHandler handler, Exception handledException){
        int result = 0;
        if (handler instanceof PriorityExceptionHandler) {
            result = 1;
            if (handledException != null && ((PriorityExceptionHandler) handler).isPrefferedFor(handledException)) {
                result = 2;
            }
        }

        return result;
    }

    /**
     * handles exceptions by the use of the proper handler
     *
     * @param e the exception with a proper handler
     */
    public static void globalHandler(HandlerPriorityException e) {
        // A null exception is ignored.
        if (e != null) {
            e.handle();
        }
    }

    /**
     * handles the exception within the proper handler
     */
    protected abstract void handle();

    @Override
    public void setSourceId(String sourceId) {
        mSourceId = sourceId;
    }

    @Override
    public String getSourceId() {
        return mSourceId;
    }
}
