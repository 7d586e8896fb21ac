/*
 * A dialog-based cell editor for the PDF fields of an attachment section. The cell shows the fixed
 * text "[]" for any non-null value. The button opens PdfFieldsTreeDialog and returns its result on
 * OK, or null when cancelled. A property-change listener on the editor itself deactivates it when
 * an event's new value is null and activates it otherwise if it is inactive.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PdfFieldsDialogCellEditor extends DialogCellEditor
{
	private AbstractObject mModel;

	public PdfFieldsDialogCellEditor(Composite parent, AbstractObject model)
	{
		super(parent);
		this.mModel = model;
		addPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				// A null new value ends editing; a non-null one reactivates an inactive editor.
				if (event.getNewValue() == null)
				{
					deactivate();
				}
				else if (isActivated() == false)
				{
					activate();
				}
			}
		});
	}

	@Override
	protected void updateContents(Object value)
	{
		// A null value leaves the previous text in place.
		if (value != null)
		{
			super.updateContents("[]"); //$NON-NLS-1$
		}
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		// The model must be an AttachmentSectionObject, or this cast throws ClassCastException.
		PdfFieldsTreeDialog dialog = new PdfFieldsTreeDialog(cellEditorWindow.getShell(), (AttachmentSectionObject) mModel);
		if (dialog.open() == Window.OK)
		{
			return dialog.getDialogResult();
		}
		return null;
	}
}
