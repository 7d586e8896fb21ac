/*
 * Base for operations that carry a style. It passes the inversion flag, an optional tree position
 * and the selections before and after to AbstractOperation.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;

public abstract class AbstractStyleOperation<T> extends AbstractOperation {

	protected AbstractStyleOperation(boolean inverted, TextSelection selection,
			TextSelection selectionAfter) {
		super(inverted, selection, selectionAfter);
	}

	protected AbstractStyleOperation(boolean inverted, TreePosition position,
			TextSelection selection, TextSelection selectionAfter) {
		super(inverted, position, selection, selectionAfter);
	}

	protected AbstractStyleOperation(boolean inverted, TreePosition position) {
		super(inverted, position);
	}

	/**
	 * T is left open, so each subclass picks the style type it returns.
	 */
	public abstract T getStyle();

}
