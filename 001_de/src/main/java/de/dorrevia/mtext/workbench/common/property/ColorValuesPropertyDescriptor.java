/*
 * Color property holding several colors for a syntax element: it keeps the inherited swatch label
 * provider but edits through a ColorValuesCellEditor, with the default and none options turned
 * off.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ColorValuesPropertyDescriptor extends ColorPropertyDescriptor {

	private ISyntaxElement mSyntaxElement;

	/**
	 * Creates an IPropertyDescriptor for the given property.
	 */
	public ColorValuesPropertyDescriptor(Object id, String displayName, ISyntaxElement syntaxElement) {
		super(id, displayName, false, false);
		mSyntaxElement = syntaxElement;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// The stored syntax element goes to the editor, and any validator is passed on as well.
		CellEditor editor = new ColorValuesCellEditor(parent, mSyntaxElement);
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
