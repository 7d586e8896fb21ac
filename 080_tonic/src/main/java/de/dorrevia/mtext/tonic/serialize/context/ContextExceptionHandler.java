/*
 * A context that accepts any exception with no more specific handler.
 */
package de.dorrevia.mtext.tonic.serialize.context;

public interface ContextExceptionHandler extends Context {

	public void handleUncategorizedException(Exception e);
}
