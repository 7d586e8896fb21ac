/*
 * Dialog-based cell editor for a LinkStyle value, inheriting from DeletableDialogCellEditor.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.LinkStyle;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LinkStyleCellEditor extends DeletableDialogCellEditor {
	public LinkStyleCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The dialog is seeded with the current value; OK returns the dialog's style and Cancel
		// returns null.
		LinkStyleDialog dlg = new LinkStyleDialog(cellEditorWindow.getShell(), (LinkStyle) getValue());
		if (dlg.open() == Window.OK) {
			return dlg.getLinkStyle();
		} else {
			return null;
		}
	}
}
