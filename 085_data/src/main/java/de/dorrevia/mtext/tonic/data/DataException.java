/*
 * Abstract base for data evaluation errors that route themselves to a handler and carry a fatal
 * flag, which stays false until setFatal is called. handle() looks up a handler with
 * findProperHandler and passes it to handle(ContextExceptionHandler), which picks the callback by
 * the handler's type.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public abstract class DataException extends HandlerPriorityException implements HandleableException {
	private boolean mFatal = false;

	public boolean isFatal() {
		return mFatal;
	}

	public void setFatal(boolean fatal) {
		mFatal = fatal;
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	protected void handle() {
		ContextExceptionHandler exceptionHandler = findProperHandler(this);
		handle(exceptionHandler);
	}

	protected void handle(ContextExceptionHandler exceptionHandler) {
		if (exceptionHandler != null) {
			// A DataExceptionHandler gets the typed callback; any other handler only sees this as
			// an uncategorized exception.
			if (exceptionHandler instanceof DataExceptionHandler) {
				((DataExceptionHandler) exceptionHandler).handleDataException(this);
			} else {
				exceptionHandler.handleUncategorizedException(this);
			}
		} else {
			// With no handler the error is logged and then rethrown inside a WrappedDataException,
			// so it is never silently dropped.
			StaticLoggerFactory.getLogger(DataException.class).error("Unhandled data evaluation exception", this);
			throw new WrappedDataException(this);
		}
	}
}
