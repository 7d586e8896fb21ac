/*
 * Input dialog that opens with the caret at a given position. When OK is pressed, it records the
 * text's selection range for the caller to read through getSelection.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputDialogWithSelection extends InputDialog
{
	private Point mSelection;

	public InputDialogWithSelection(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue, IInputValidator validator, Point selection) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		mSelection = selection;
	}

	public Point getSelection() {
		return mSelection;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		Text text = getText();
		// Runs after the inherited call has filled the text, and replaces any selection it made
		// with a caret at mSelection.x; y is ignored, and mSelection must not be null.
		text.setSelection(mSelection.x);
	}
	
	protected void okPressed()
	{
		// Read before super.okPressed closes the dialog and disposes the text control; x and y
		// then hold the selection's start and end.
		mSelection = getText().getSelection();
		super.okPressed();
	}

}
