/*
 * Picks the cell editor from the read-only flag: a read-only descriptor uses the inherited editor,
 * otherwise a ListValuesDialogCellEditor is created. The flag is read only when the editor is
 * created, so it must be set beforehand.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.ReadOnlyPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * ListValuesPropertyDescriptor to create our special ListValuesDialogCellEditor
 *
 */
public class ListValuesPropertyDescriptor extends ReadOnlyPropertyDescriptor {

	public ListValuesPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
        if (isReadOnly()) {
            return super.createPropertyEditor(parent);
        } else {
            return new ListValuesDialogCellEditor(parent);
        }
	}
}
