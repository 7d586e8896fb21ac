/*
 * Wraps another operation and passes execute, undo, redo and the operation's queries straight to
 * it, so the wrapped operation keeps its own state and results. Decorators can be nested, and both
 * forms of getBaseOperation unwrap every level to reach the innermost operation that is not a
 * decorator.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

/**
 * Base class for operations that decorate other operations. All calls are delegated to the decorated operation.
 */
public abstract class AbstractOperationDecorator<T extends Operation> implements Operation {

	/**
	 * The wrapped operation, which may itself be another decorator.
	 */
	private final T mOperation;
	
	protected AbstractOperationDecorator(T operation) {
		mOperation = operation;
	}

	public T getOperation() {
		return mOperation;
	}
	
	/**
	 * Recurses through each nested decorator: decorator A wrapping decorator B wrapping plain
	 * operation C returns C.
	 */
	public Operation getBaseOperation() {
		T operation = getOperation();
		return operation instanceof AbstractOperationDecorator ? ((AbstractOperationDecorator<?>) operation).getBaseOperation() : operation;
	}
	
	@Override
	public TreePosition execute(Element dom) throws OperationFailedException {
		return mOperation.execute(dom);
	}

	@Override
	public TreePosition undo(Element dom) throws OperationFailedException {
		return mOperation.undo(dom);
	}

	@Override
	public TreePosition redo(Element dom) throws OperationFailedException {
		return mOperation.redo(dom);
	}

	@Override
	public String name() {
		return mOperation.name();
	}

	@Override
	public TreePosition getPosition() {
		return mOperation.getPosition();
	}

	@Override
	public TextSelection getTextSelection() {
		return mOperation.getTextSelection();
	}

	@Override
	public boolean isInstantiationRequired() {
		return mOperation.isInstantiationRequired();
	}

	@Override
	public String getTitle() {
		return mOperation.getTitle();
	}

	@Override
	public TreePosition getChangedPosition() {
		return mOperation.getChangedPosition();
	}

	/**
	 * Loop form of the instance method that accepts any operation: a plain operation comes back
	 * unchanged, and null stays null.
	 */
	public static Operation getBaseOperation(Operation operation) {
		Operation result = operation;
		while (result instanceof AbstractOperationDecorator)
			result = ((AbstractOperationDecorator<?>) result).getOperation();
		return result;
	}

	@Override
	public boolean isReformatRequired() {
		return mOperation.isReformatRequired();
	}
	
	@Override
	public boolean isExecuted() {
		// Returns false when no operation is wrapped instead of delegating.
		return mOperation == null ? false : mOperation.isExecuted();
	}

}
