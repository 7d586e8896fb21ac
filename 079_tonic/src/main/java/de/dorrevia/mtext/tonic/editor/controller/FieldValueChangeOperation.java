/*
 * Changes a data node's value from a UI field, taking the node from the field adapter. The
 * operation is always undoable, and element-changed notifications are handled manually.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;

/**
 * Used to change a field value from the UI controlled by the controller.
 */
public class FieldValueChangeOperation extends DataNodeValueChangeOperation {
    protected FieldValueChangeOperation(AbstractFieldAdapter field, Object newValue, Object oldValue) {
        // The field must not be null, since its data node is the operation's target.
        super(field.getDataNode(), newValue, oldValue);
    }

    public boolean isUndoRedoAllowed() {
        return true;
    }

    protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
        return AbstractOperation.ElementChangedManagementType.MANUAL;
    }
}
