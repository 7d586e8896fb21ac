/*
 * Combo box property for a language chosen from labelsArray. Values pass through as combo indexes,
 * and a read-only descriptor provides no editor.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class LanguagePropertyDescriptor extends ComboBoxPropertyDescriptor implements IPropertyValueConverter {
	private final boolean readonly;

	public LanguagePropertyDescriptor(Object id, String displayName, String[] labelsArray, boolean readonly) {
		super(id, displayName, labelsArray);
		this.readonly = readonly;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// Returning null gives the property sheet no editor, so the value cannot be changed there.
		return readonly ? null : super.createPropertyEditor(parent);
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		if (value == null) {
			// A missing value maps to index -1, which means no entry is selected in the combo.
			return -1;
		} else {
			return value;
		}
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		return value;
	}
}
