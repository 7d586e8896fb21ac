/*
 * Base for operations that act on a dynamic style reference. It passes the inversion flag and
 * either the selections or a tree position to AbstractOperation, and subclasses must expose the
 * reference.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;

public abstract class AbstractDynamicStyleRefOperation extends AbstractOperation {

	public AbstractDynamicStyleRefOperation(boolean inverted, TextSelection selection,
			TextSelection selectionAfter) {
		super(inverted, selection, selectionAfter);
	}

	public AbstractDynamicStyleRefOperation(boolean inverted, TreePosition position) {
		super(inverted, position);
	}

	public abstract DynamicStyleRef getDynamicStyleRef();

}
