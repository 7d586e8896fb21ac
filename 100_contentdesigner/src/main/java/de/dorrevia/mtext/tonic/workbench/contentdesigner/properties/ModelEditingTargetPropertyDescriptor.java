/*
 * Property descriptor whose editor is a model editing target dialog cell editor created with all
 * three path options set to true; the descriptor's validator, if any, is copied onto each new
 * editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.workbench.common.property.DefaultPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ModelEditingTargetPropertyDescriptor extends DefaultPropertyDescriptor {

	public ModelEditingTargetPropertyDescriptor(final Object id, final String displayName, final boolean isDefault) {
		super(id, displayName, isDefault);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		final CellEditor editor = new ModelEditingTargetDialogCellEditor(parent, true, true, true);
		if (getValidator() != null)
			editor.setValidator(getValidator());
		return editor;
	}
}
