package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

/**
 * Callback interface to inform a listener about the state of an {@link Operation}.
 */
public interface OperationListener {

	void operationExecuted(Operation operation, TreePosition focusPosition);

	/**
	 * The action arrives as a raw Enum and the result as Object, so implementations must check
	 * types.
	 */
	void operationFinished(Enum action, Object result, Operation operation, TreePosition focusPosition);

	void beforeExecuteOperation();

	void afterExecuteOperation();
}
