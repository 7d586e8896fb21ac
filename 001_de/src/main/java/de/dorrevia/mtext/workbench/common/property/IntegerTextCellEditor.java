/*
 * Text cell editor for integers that turns the edited string into a number before validation.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.swt.widgets.Composite;

public class IntegerTextCellEditor extends ValueTextCellEditor {
	public IntegerTextCellEditor() {
	}

	public IntegerTextCellEditor(Composite parent, int style) {
		super(parent, style);
	}

	public IntegerTextCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Object getValidationValue(Object origValue) {
		if (origValue == null) {
			return null;
		}
		if (origValue instanceof String) {
			String str = (String) origValue;
			if (str.length() == 0) {
				return null;
			}
			try {
				Long result = Long.valueOf(str);
				return result;
			} catch (NumberFormatException e) {
				return origValue;
			}
		}
		return origValue;
	}
}
