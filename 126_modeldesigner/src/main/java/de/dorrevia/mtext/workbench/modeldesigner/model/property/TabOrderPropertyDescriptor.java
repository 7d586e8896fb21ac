/*
 * Describes a property-sheet entry for a dialog's tab order by supplying a TabOrderCellEditor and
 * a label provider. The displayed text comes from formatDisplayText, which takes a
 * TabOrderCellPropertyValue (unwrapped to its dialog syntax) or a ModelDialogSyntax and joins the
 * target variables of its edit-field children in child order.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TabOrderPropertyDescriptor extends PropertyDescriptor {

	/**
	 * Creates new instance.
	 * 
	 * @param id property identifier
	 * @param displayName property label
	 */
	public TabOrderPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	public CellEditor createPropertyEditor(Composite parent) {
		return new TabOrderCellEditor(parent);
	}

	public ILabelProvider getLabelProvider() {
		// A new label provider is returned on each call, and its text comes only from
		// formatDisplayText.
		return new LabelProvider() {

			public String getText(Object element) {
				return formatDisplayText(element);
			}

		};
	}
	
	/**
	 * Formats String to be displayed in property view.
	 * 
	 * @param element property value
	 *
	 */
	static String formatDisplayText(Object element) {
		ModelDialogSyntax root;
		// Any other value, including null, yields an empty string.
		if (element instanceof TabOrderCellPropertyValue)
			root = ((TabOrderCellPropertyValue) element).getDialogSyntax();
		else if (element instanceof ModelDialogSyntax)
			root = (ModelDialogSyntax) element;
		else
			return "";

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < root.getChildCount(); i++) {
			ISyntaxElement next = root.getChild(i);
			// Children that are not edit fields add neither text nor a separator.
			if (next instanceof AbstractEditFieldSyntax) {
				// The separator goes only between entries, so fields with variables a and b give
				// "a, b".
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(((AbstractEditFieldSyntax) next).getTargetVariable());
			}
		}

		return result.toString();
	}

}
