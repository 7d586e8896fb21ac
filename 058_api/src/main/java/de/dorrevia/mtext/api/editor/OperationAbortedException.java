/*
 * Signals an editor operation that stopped before completion. Every constructor passes false for
 * showing an error, so the message type is NONE and isShowError returns false.
 */
package de.dorrevia.mtext.api.editor;

/**
 * Thrown if an editor operation like saving is aborted (not performed to its end).
 * 
 */
public class OperationAbortedException extends OperationFailedException {

	private static final long serialVersionUID = 4834647084997056587L;

	private static final String DEFAULT_MESSAGE = "Operation aborted";

	public OperationAbortedException() {
		// With no arguments, the message is the default text.
		this(DEFAULT_MESSAGE);
	}

	public OperationAbortedException(Exception cause) {
		super(cause, false);
	}

	public OperationAbortedException(String message, String localizedMessage) {
		super(message, localizedMessage, false);
	}

	public OperationAbortedException(String message) {
		super(message, null, false);
	}

	public OperationAbortedException(String message, Exception cause) {
		super(message, null, cause, false);
	}

}
