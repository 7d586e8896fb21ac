package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

/**
 * An extended complex operation that allows adding a preExecution step,
 * i.e. an operation that is executed before the first regular operation step.
 *
 */
public class PreExecutionStepComplexOperation extends ComplexOperation {

	private Operation mPreExecutionStep;

	public PreExecutionStepComplexOperation() {
		super(false);
	}

	public PreExecutionStepComplexOperation(TextSelection selection, TreePosition after) {
		super(false, selection, after);
	}

	/**
	 * Replaces any step not yet added to the operation list.
	 */
	public void setPreExecutionStep(Operation operation) {
		mPreExecutionStep = operation;
	}

	// our operation is inserted as first element: before execution if it is not executed yet,
	// otherwise after the regular operations have been executed
	@Override
	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		// A step not yet executed goes in at index 0, so the regular run executes it first.
		if ((mPreExecutionStep != null) && !mPreExecutionStep.isExecuted()) {
			addPreExecutionStepOperation();
		}
		TreePosition position = super.doExecute(dom);
		// A step that was already executed is only inserted now, so it is not run again but still
		// becomes the first list entry.
		if (mPreExecutionStep != null) addPreExecutionStepOperation();
		return position;
	}

	private void addPreExecutionStepOperation() {
		addOperation(0, mPreExecutionStep);
		// A null field means the step is already owned by the operation list.
		mPreExecutionStep = null;
	}

	@Override
	protected void rollBack(Element dom, boolean doExecute, int numberOfExecutedOps, OperationFailedException cause) {
		super.rollBack(dom, doExecute, numberOfExecutedOps, cause);
		// A step still held here is not in the list, so the base rollback cannot undo it; if its
		// undo fails, further rollback is disabled.
		if ((mPreExecutionStep != null) && doExecute && cause.isRollBackEnabled()) {
			try {
				mPreExecutionStep.undo(dom);
			} catch (OperationFailedException e) {
				cause.setRollBackEnabled(false);
			}
		}
	}

	// on unwind, we return this operation as long as our preExecution step has not been
	// added to the operation list
	@Override
	public Operation unwind() {
		if (mPreExecutionStep != null) return this;
		return super.unwind();
	}

	// when unwinding with dom fetched, we might need to undo the preExecution step
	public Operation unwind(Element dom) throws OperationFailedException {
		Operation operation = super.unwind();
		// If nothing is left to unwind but the held step ran, it is undone here directly.
		if ((operation == null) && (mPreExecutionStep != null) && mPreExecutionStep.isExecuted()) {
			mPreExecutionStep.undo(dom);
		}
		return operation;
	}

}
