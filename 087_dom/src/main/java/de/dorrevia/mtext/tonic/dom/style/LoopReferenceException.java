package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

/**
 * Exception for a loop in style references, for instance, style a refers to style b which again refers to
 * style a.
 */
public class LoopReferenceException extends UncategorizedException {

	/**
	 * Message and cause are only passed on to UncategorizedException.
	 */
	public LoopReferenceException(String message) {
		super(message);
	}

	public LoopReferenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoopReferenceException(Throwable cause) {
		super(cause);
	}
}
