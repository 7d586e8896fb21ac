package de.dorrevia.mtext.tonic.exception;

/**
 * <p>A marker interface for exception handlers that allow for delegating an exception to
 * another interface. Such an exception handler usually handles a specific known kind of exception internally, if necessary (and possible)
 * throws another exception to be dealt with by handlers of that type.</p>
 */
public interface DelegatingExceptionHandler {
}
