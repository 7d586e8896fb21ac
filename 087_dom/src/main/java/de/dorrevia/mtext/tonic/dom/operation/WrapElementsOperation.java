/*
 * Builds the wrapper insert in the constructor and the moves that fill the wrapper only at
 * execution time. Execute inserts the wrapper, adds one move per element to the inherited
 * operation list and runs them. Redo reinserts the wrapper before redoing the moves, and undo
 * reverts the moves before removing the wrapper, so the wrapper exists whenever children move into
 * or out of it. The insert operation is held apart from the inherited list, which is why each path
 * calls it explicitly.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.List;

/**
 * Wraps elements with another element (elementToWrapWith): the wrapping element is inserted at the index of the
 * first element and the elements are moved into it.
 * 
 */
public class WrapElementsOperation extends ComplexOperation {

	public static final String NAME = "WrapElementsOperation.Name";

	private AbstractElement mElementToWrapWith;
	private AbstractElement mParent;
	private List<? extends Element> mElements;
	private ElementOperator mOperator;
	private AbstractOperation mAddPartOperation;

	public WrapElementsOperation(List<? extends Element> elements, AbstractElement parent,
			AbstractElement elementToWrapWith, ElementOperator operator) throws OperationFailedException {
		super(false);
		mElements = elements;
		mParent = parent;
		mElementToWrapWith = elementToWrapWith;
		mOperator = operator;
		// The wrapper takes the index of the first listed element, so the list must not be empty,
		// or get(0) throws.
		int index = mParent.getChildElementIndex(mElements.get(0));
		mAddPartOperation = (AbstractOperation) mOperator.insertElement(new TreePosition(mParent), mElementToWrapWith, index);
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		TreePosition result = mAddPartOperation.execute(dom);
		// move the elements to the new wrapping element, last one first
		for (int i = mElements.size() - 1; i >= 0; i--) {
			Element element = mElements.get(i);
			// Each move targets index 0 of the wrapper, so going from last to first keeps the
			// listed order: for A, B, C, C arrives first, then B before it, then A before B.
			TreePosition pos = new TreePosition(result, 0);
			Operation operation = mOperator.moveElement(pos, element);
			addOperation(operation);
		}
		super.doExecute(dom);
		return result;
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
		TreePosition result = mAddPartOperation.redo(dom);
		super.doRedo(dom);
		return result;
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
		super.doUndo(dom);
		TreePosition result = mAddPartOperation.undo(dom);
		return result;
	}

	@Override
	public boolean isInstantiationRequired() {
		return true;
	}

}
