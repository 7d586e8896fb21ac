package de.dorrevia.mtext.tonic.exception;

/**
 * <p>An interface that ensures that the implementing ContextExceptionHandler
 * may be given a priority, which means it is preferred over other registered ContextExceptionHandlers.
 * </p>
 */
public interface PriorityExceptionHandler {

    /**
     * Returns whether the current exception handler is preferred for the given exception.
     * @param pException The exception to be handled by the current handler
     * @return Returns if the current handler takes precedence over other possible handlers; false by default
     */
    default boolean isPrefferedFor(Exception pException) {
        // Every exception is declined by default. A handler that does not override this ranks 1 in
        // findProperHandler: above plain handlers, but never 2.
        return false;
    }
}
