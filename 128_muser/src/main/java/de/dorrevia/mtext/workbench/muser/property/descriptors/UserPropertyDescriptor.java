/*
 * Edits a user property whose value is another user's key as a String. The label provider and the
 * cell editor's label both resolve the key to the user's presentation name, the dialog cell editor
 * picks a user and yields its key, and the value converter passes values through unchanged in both
 * directions, so the property stores the key itself.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A user property whose value is the key (GUID) of another user, e.g. the user a user reports to.
 * It shows the user's presentation name and picks the user in the users selection dialog.
 */
public class UserPropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
	private final MUserOperationHandler mOperationHandler;

	private final MUserObject mUser;

	public UserPropertyDescriptor(Object id, String displayName, MUserOperationHandler operationHandler, MUserObject user)
	{
		super(id, displayName);
		mOperationHandler = operationHandler;
		mUser = user;
		setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return getUserName(element);
			}
		});
	}

	/**
	 * A value that is not a String, or is empty, shows an empty label; a key with no matching user
	 * shows the key itself.
	 */
	private String getUserName(Object key)
	{
		if (!(key instanceof String) || ((String) key).length() == 0)
			return ""; //$NON-NLS-1$
		MTextUser user = mOperationHandler.getMUserHelper().getUserByGUID((String) key);
		return user != null ? user.getPresentationName() : (String) key;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		return new DialogCellEditor(parent)
		{
			@Override
			protected Object openDialogBox(Control cellEditorWindow)
			{
				UsersSelectionDialog dialog = new UsersSelectionDialog(cellEditorWindow.getShell(),
						mOperationHandler.getMTextActivationServer(), false);
				if (dialog.open() != Window.OK)
					return null;
				// Only the first chosen user counts and its key becomes the new value; returning
				// null on cancel or an empty choice leaves the cell value unchanged.
				List<MUserObject> result = dialog.getResult();
				// a user does not report to himself
				if (result == null || result.isEmpty() || result.get(0).equals(mUser))
					return null;
				return result.get(0).getKey();
			}

			@Override
			protected void updateContents(Object value)
			{
				if (getDefaultLabel() != null)
					getDefaultLabel().setText(getUserName(value));
			}
		};
	}

	/**
	 * The stored key is already the editor value, so nothing is converted here or in
	 * editorToProperty.
	 */
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object propertyValue)
	{
		return propertyValue;
	}

	public Object editorToProperty(ISyntaxElement syntaxElement, Object editorValue)
	{
		return editorValue;
	}
}
