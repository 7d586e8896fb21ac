/*
 * Signals a failure raised from a DOMVisitor method. It is fatal unless setFatal(false) is called,
 * since mFatal starts true and isFatal returns it.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;

public class DOMVisitorException extends UncategorizedException implements HandleableException {
	private static final long serialVersionUID = 1L;

	/**
	 * This starts true whichever constructor is used, because none of the four sets it.
	 */
	private boolean mFatal = true;
	
	public DOMVisitorException() {
		super();
	}

	public DOMVisitorException(String message) {
		super(message);
	}

	public DOMVisitorException(Throwable cause) {
		super(cause);
	}

	public DOMVisitorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Tells if this exception indicates a fatal condition.
	 */
	@Override
	public boolean isFatal() {
		return mFatal;
	}

	public void setFatal(boolean fatal) {
		this.mFatal = fatal;
	}
	
}
