/*
 * Describes a password property whose label never shows the password itself: any value is reduced
 * to either a not-set message or five asterisks. Unless read-only, its cell editor opens a confirm
 * dialog and stores the newly entered password. The descriptor's id is the UserProperty passed in.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.PasswordConfirmDialog;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ParticipantPasswordPropertyDescriptor extends PropertyDescriptor
{
	private boolean mReadOnly;
	
	/**
	 * An Integer counts as not set only when it is 0, and a String only when StringUtilities
	 * reports it empty; any other such value, for example 5 or "abc", shows "*****". Values of
	 * other types fall back to the default LabelProvider text.
	 */
	static LabelProvider LABELPROVIDER = new LabelProvider()
	{
		public String getText(Object element)
		{
			if (element instanceof Integer)
				return ((Integer)element == 0) ? Messages.getString("ParticipantPasswordPropertyDescriptor.<not_set>") : "*****";
			else if (element instanceof String)
				return StringUtilities.isEmpty((String)element) ? Messages.getString("ParticipantPasswordPropertyDescriptor.<not_set>") : "*****";
			return super.getText(element);
		}
	};
	
	public ParticipantPasswordPropertyDescriptor(UserProperty<?> userProperty, String propertyTitle, boolean alwaysReadOnly)
	{
		super(userProperty, propertyTitle);
		mReadOnly = alwaysReadOnly;
		setLabelProvider(LABELPROVIDER);
	}
	
	 public CellEditor createPropertyEditor(Composite parent)
	 {
		// A null editor keeps the property sheet from editing the value.
		if (mReadOnly)
			return null;
		CellEditor editor = new DeletableDialogCellEditor(parent)
		{
			protected Object openDialogBox(Control cellEditorWindow)
			{

				PasswordConfirmDialog dialog = new PasswordConfirmDialog(cellEditorWindow.getShell(), Messages.getString("ParticipantPasswordPropertyDescriptor.Set_password"), false);
				int dialogResult = dialog.open(); 
				// Cancel, or OK without a changed password, returns the current value, so the
				// stored value is left as it was.
				if ((dialogResult == Window.OK) && dialog.isPasswordChanged())
					return dialog.getNewPassword();
				else
					return doGetValue();
			}
		    @Override
		    protected void updateContents(Object value)
		    {
		    	// overridden to enforce correct editor contents (string)
		    	if (LABELPROVIDER != null)
		    		super.updateContents(LABELPROVIDER.getText(value));
		    }
		};
		return editor;
	 }	
}
