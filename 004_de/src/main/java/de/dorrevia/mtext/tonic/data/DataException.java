/*
 * Abstract base for data evaluation errors that carries a changeable fatal flag and routes itself
 * to a context exception handler. handle() asks the inherited findProperHandler() for a handler
 * and passes it to handle(ContextExceptionHandler). That method picks the handler call by the
 * handler's type, or logs and throws when there is no handler at all.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public abstract class DataException extends HandlerPriorityException implements HandleableException {

	/**
	 * Starts false for every instance and changes only through setFatal.
	 */
	private boolean mFatal = false;

	@Override
	public boolean isFatal() {
		return mFatal;
	}

	@Override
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

	@Override
	protected void handle() {

		ContextExceptionHandler exceptionHandler = findProperHandler();
		handle(exceptionHandler);
	}

	protected void handle(ContextExceptionHandler exceptionHandler) {

		// A handler that implements DataExceptionHandler gets the data-specific callback, and any
		// other handler gets the generic uncategorized callback.
		if (exceptionHandler != null) {
			if (exceptionHandler instanceof DataExceptionHandler) {
				((DataExceptionHandler) exceptionHandler).handleDataException(this);
			} else {
				exceptionHandler.handleUncategorizedException(this);
			}
		} else {
			StaticLoggerFactory.getLogger(DataException.class).error("Unhandled data evaluation exception", this);
			// With no handler found, the error is logged and rethrown wrapped in the unchecked
			// WrappedDataException, so it reaches the caller instead of being dropped.
			throw new WrappedDataException(this);
		}
	}
}
