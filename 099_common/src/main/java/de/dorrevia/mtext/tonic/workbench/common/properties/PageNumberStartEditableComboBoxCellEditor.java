/*
 * Edits a page number start as text in an editable combo whose one proposal is the localized
 * continue entry. An Integer is shown as its digits, or as that entry when it is
 * Integer.MIN_VALUE. The text is read back the same way.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Editable combo box for a page number start: a number, or the "continue" entry, which stands for
 * Integer.MIN_VALUE (the value PageNumberStartIntegerPropertyObject shows as that text).
 */
public class PageNumberStartEditableComboBoxCellEditor extends EditableComboBoxCellEditor {

	/**
	 * One static provider shared by all instances; it returns the single continue entry.
	 */
	private static ValueProvider mPageNumberStartValues = new EditableComboBoxCellEditor.ValueProvider() {

		public String[] values() {
			return new String[] { Messages.getString("StyleView.PageNumberStart.CONTINUE") }; //$NON-NLS-1$
		}
	};

	public PageNumberStartEditableComboBoxCellEditor(Composite parent) {
		super(parent, SWT.NONE, mPageNumberStartValues);
	}

	@Override
	protected void doSetValue(Object value) {
		// A null value shows empty text.
		String stringValue = "";
		if (value != null) {
			int intValue = ((Integer) value).intValue();
			stringValue = intValue == Integer.MIN_VALUE
					? Messages.getString("StyleView.PageNumberStart.CONTINUE") : String.valueOf(intValue); //$NON-NLS-1$
		}
		super.doSetValue(stringValue);
	}

	@Override
	protected Object doGetValue() {
		String stringValue = mCombo.getText();
		if (Utils.isNotEmpty(stringValue)) {
			if (Messages.getString("StyleView.PageNumberStart.CONTINUE").equals(stringValue)) { //$NON-NLS-1$
				return Integer.valueOf(Integer.MIN_VALUE);
			}
			try {
				// Surrounding blanks are trimmed, so " 5 " gives 5; text such as "abc" gives null.
				return Integer.valueOf(stringValue.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Text that Utils.isNotEmpty rejects gives null as well.
		return null;
	}
}
