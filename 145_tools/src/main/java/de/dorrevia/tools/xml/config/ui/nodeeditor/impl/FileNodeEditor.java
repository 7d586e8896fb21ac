package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A file path in a text field; the change button picks the file in the system's file dialog,
 * starting from the path in the field.
 */
public class FileNodeEditor extends StringButtonNodeEditor
{
	public FileNodeEditor()
	{
		super();
	}

	/**
	 * The chosen file's path, or null when the dialog is cancelled.
	 */
	@Override
	protected String changePressed()
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SHEET);
		String text = getTextControl().getText();
		if (!text.isEmpty())
		{
			dialog.setFileName(text);
		}
		return dialog.open();
	}
}
