/*
 * Context exception handler that receives DataException instances through a dedicated callback.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;

public interface DataExceptionHandler extends ContextExceptionHandler {

	void handleDataException(DataException dataException);
}
