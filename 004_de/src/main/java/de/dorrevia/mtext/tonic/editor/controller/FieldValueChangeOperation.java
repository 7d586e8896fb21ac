/*
 * Value-change operation on the data node behind a field adapter; it always allows undo and redo
 * and declares manual element-changed handling.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;

public class FieldValueChangeOperation extends DataNodeValueChangeOperation {

	protected FieldValueChangeOperation(final AbstractFieldAdapter field, final Object newValue, final Object oldValue) {
		// The field must be non-null, because its data node is read before the superclass
		// constructor runs.
		super(field.getDataNode(), newValue, oldValue);
	}

	@Override
	public boolean isUndoRedoAllowed() {
		return true;
	}

	@Override
	protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
		return AbstractOperation.ElementChangedManagementType.MANUAL;
	}

}
