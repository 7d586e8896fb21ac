package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

/**
 * Executes operations.
 */
public interface OperationExecutor
{
	/**
	 * Executes an operation.
	 */
	public void executeOperation(Operation operation);
}
