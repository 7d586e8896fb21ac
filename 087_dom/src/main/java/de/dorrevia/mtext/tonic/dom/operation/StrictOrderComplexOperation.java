/*
 * Reverses the child operation list in place, then delegates to the inherited undo, so children
 * are undone in the opposite order to the one that undo would use. The finally block reverses the
 * list back even when undo fails, so later execute and redo see the original order.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.Collections;
import java.util.List;

public class StrictOrderComplexOperation extends ComplexOperation {

	public StrictOrderComplexOperation(boolean multiselect) {
		super(false, multiselect);
	}

	public StrictOrderComplexOperation() {
		super(false);
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
		List<Operation> list = getOperationList();
		Collections.reverse(list);
		TreePosition position = getPosition();
		try {
			position = super.doUndo(dom);
		} finally {
			Collections.reverse(list);
		}
		return position;
	}

}
