/*
 * Converts between a KeyBasedProperty keyed by user keys and a list of MTextUser objects for
 * editing. propertyToEditor resolves the entries not marked removed to users and remembers the
 * property, the dialog cell editor edits a copy of that list, and editorToProperty builds a new
 * property by comparing the edited list with the remembered one. That remembered property is
 * shared state, so editorToProperty relies on propertyToEditor having run for the same property
 * first.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.ProxyUsersSelectionDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * The proxy users of a user: a key based property whose keys are the proxy users' keys (GUIDs);
 * a removed proxy user keeps its key with {@link ResultRemovedValue#REMOVED_VALUE}. The editor
 * works on the list of the proxy users and edits it in the proxy users selection dialog.
 */
public class ProxyUserPropertyDescriptor extends PropertyDescriptor implements IPropertyValueConverter
{
	private final MUserOperationHandler mOperationHandler;

	private final MUserObject mUser;

	/** the property last shown in the editor; a new list is written back against it */
	private KeyBasedProperty mProperty;

	public ProxyUserPropertyDescriptor(Object id, String displayName, MUserOperationHandler operationHandler, MUserObject user)
	{
		super(id, displayName);
		mOperationHandler = operationHandler;
		mUser = user;
		setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return getUserNames(element);
			}
		});
	}

	/**
	 * Any value that is not a list gives an empty label; names are joined with ", ", e.g. two
	 * users give "A, B".
	 */
	@SuppressWarnings("unchecked")
	private static String getUserNames(Object users)
	{
		StringBuilder result = new StringBuilder();
		if (users instanceof List)
		{
			for (MTextUser user : (List<MTextUser>) users)
			{
				if (result.length() > 0)
					result.append(", "); //$NON-NLS-1$
				result.append(user.getPresentationName());
			}
		}
		return result.toString();
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		return new DialogCellEditor(parent)
		{
			@SuppressWarnings("unchecked")
			@Override
			protected Object openDialogBox(Control cellEditorWindow)
			{
				// The current value is copied into a new list that is handed to the dialog; OK
				// returns that list as the new value, cancel returns null, which DialogCellEditor
				// treats as no change.
				List<MTextUser> proxyUsers = new ArrayList<MTextUser>();
				if (getValue() instanceof List)
					proxyUsers.addAll((List<MTextUser>) getValue());
				ProxyUsersSelectionDialog dialog = new ProxyUsersSelectionDialog(cellEditorWindow.getShell(),
						mOperationHandler.getMTextActivationServer(), true, proxyUsers);
				return dialog.open() == Window.OK ? proxyUsers : null;
			}

			@Override
			protected void updateContents(Object value)
			{
				if (getDefaultLabel() != null)
					getDefaultLabel().setText(getUserNames(value));
			}
		};
	}

	public Object propertyToEditor(ISyntaxElement syntaxElement, Object propertyValue)
	{
		List<MTextUser> result = new ArrayList<MTextUser>();
		mProperty = propertyValue instanceof KeyBasedProperty ? (KeyBasedProperty) propertyValue : null;
		if (mProperty != null)
		{
			for (Map.Entry<Object, Object> entry : mProperty.getElements().entrySet())
			{
				// Entries already marked removed and entries whose key is not a String are
				// skipped; keys that resolve to no user and the edited user itself are left out of
				// the list too.
				if (entry.getValue() instanceof ResultRemovedValue || !(entry.getKey() instanceof String))
					continue;
				MTextUser user = mOperationHandler.getMUserHelper().getUserByGUID((String) entry.getKey());
				if (user != null && !user.equals(mUser))
					result.add(user);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Object editorToProperty(ISyntaxElement syntaxElement, Object editorValue)
	{
		// Values that are not lists pass through unchanged.
		if (!(editorValue instanceof List))
			return editorValue;
		KeyBasedProperty result = new KeyBasedProperty();
		Set<Object> keys = new HashSet<Object>();
		for (MTextUser user : (List<MTextUser>) editorValue)
			keys.add(user.getKey());
		// Each entry of the remembered property that is not marked removed keeps its old value if
		// its key is still in the edited list, otherwise it is marked with REMOVED_VALUE and the
		// flag true; entries already marked removed are not carried over. Example: old {a, b},
		// edited [b, c] gives a removed, b kept, c added.
		if (mProperty != null)
		{
			for (Map.Entry<Object, Object> entry : mProperty.getElements().entrySet())
			{
				if (entry.getValue() instanceof ResultRemovedValue)
					continue;
				if (keys.contains(entry.getKey()))
					result.setElement(entry.getKey(), entry.getValue(), false);
				else
					result.setElement(entry.getKey(), ResultRemovedValue.REMOVED_VALUE, true);
			}
		}
		// Keys the remembered property lacks are the newly chosen proxy users, added with a null
		// value and the flag true.
		for (Object key : keys)
		{
			if (!result.getElements().containsKey(key))
				result.setElement(key, null, true);
		}
		return result;
	}
}
