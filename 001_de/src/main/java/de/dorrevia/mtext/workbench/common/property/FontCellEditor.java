/*
 * Edits a FontInformation value in a property sheet cell. The button opens a FontSelectionDialog
 * seeded with the current value, and pressing DEL on the button clears the value and applies it at
 * once.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.FontInformation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This is a {@link DeletableDialogCellEditor} for editing {@link FontInformation}
 * objects within the property sheet.
 * 
 */
public class FontCellEditor extends DeletableDialogCellEditor {
	public FontCellEditor(Composite parent) {
		super(parent);
	}
	
	protected Object openDialogBox(Control cellEditorWindow) {
		FontSelectionDialog dialog = new FontSelectionDialog(cellEditorWindow.getShell()); 
		Object value = getValue();
		// The current value must be a FontInformation. With no value, the dialog starts from its
		// components' own defaults.
		if (value != null)
			dialog.setInitialContent((FontInformation) value);
		int result = dialog.open();
		// Cancel yields null, and OK yields the single FontInformation built by the dialog.
		if (result == FontSelectionDialog.CANCEL)
			return null;
		return dialog.getFirstResult();
	}
	
	protected Button createButton(Composite parent) {
		Button result = super.createButton(parent);
		result.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.DEL) {
					doSetValue(null);
					fireApplyEditorValue();
				}
			}
		});
		return result;
	}
}
