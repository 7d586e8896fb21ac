/*
 * Describes a colour property that is shown through ColorLabelProvider and edited with a colour
 * cell editor. Any validator set on the descriptor is passed on to that editor.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.MTextColorCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Extended IPropertyDescriptor that supports named or user defined colorids for color properties
 *
 */
public class ExtendedColorPropertyDescriptor extends PropertyDescriptor {
	public ExtendedColorPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	public ILabelProvider getLabelProvider() {
		return new ColorLabelProvider();
	}

	public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new MTextColorCellEditor(parent, false, false);
		// The validator is copied only when one is set; otherwise the editor keeps its own.
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
