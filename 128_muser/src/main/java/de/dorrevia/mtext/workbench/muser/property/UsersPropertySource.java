/*
 * Presents the users referenced by one key-based user property as rows in an Eclipse property
 * sheet. initDescriptors reads the property's element map and drops removed entries. It then
 * resolves each remaining key to a user through the operation handler, sorts the users by
 * presentation name and builds one read-only descriptor per user, optionally cut off by a
 * show-more row. The map it reads is kept in mElements and returned by getAllElements. Users are
 * not changed through the property-source setters: they are added with createKeyPropertyItem after
 * selectObjectDefinition and removed with removeKeyPropertyItem, both writing to mUserProperties
 * for mOwner.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ShowMorePropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.views.UsersTableColumns;
import de.dorrevia.mtext.workbench.muser.views.UsersView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class UsersPropertySource extends KeyBasedPropertySource implements IPropertySource
{
	public UsersPropertySource(MUserObject owner, UserProperties userProperties, UserProperty<KeyBasedProperty> attributeProperty, boolean showAsTree, Integer parentAttrDictKey)
	{
		super (owner, userProperties, attributeProperty, showAsTree, parentAttrDictKey, true);
	}
	/**
	 * Label provider for user rows: the icon shows whether the user is active, and the text is
	 * always empty. Elements that are not MTextUser instances get no icon.
	 */
	class IconLabelProvider extends LabelProvider
	{
		final ILabelProvider mOriginalLabelProvider;
		public IconLabelProvider(ILabelProvider iLabelProvider)
		{
			mOriginalLabelProvider = iLabelProvider;
		}		
		public Image getImage(Object element)
		{
			if (element instanceof MTextUser)
			{
				if (((MTextUser)element).getIsActive())
					return MUserPlugin.getImage(UsersTableColumns.USER_ICON_NAME);
				else
					return MUserPlugin.getImage(UsersTableColumns.INVALIDUSER_ICON_NAME);
			}
			return null;
		}
		public String getText(Object element)
		{
			return "";
		}
	}
	/**
	 * getEditableValue returns null, isPropertySet is always false and the setters do nothing, so
	 * the list cannot be edited in place; changes go through createKeyPropertyItem and
	 * removeKeyPropertyItem.
	 */
	@Override
	public Object getEditableValue()
	{
		return null;
	}

	/**
	 * The property id is the MTextUser itself (see initDescriptors), so the value handed to the
	 * label provider is that user, which lets IconLabelProvider choose its icon.
	 */
	@Override
	public Object getPropertyValue(Object propertyId)
	{
		return propertyId;
	}

	@Override
	public boolean isPropertySet(Object propertyId) 
	{
		return false;
	}

	@Override
	public void resetPropertyValue(Object propertyId) {}

	@Override
	public void setPropertyValue(Object propertyId, Object value) {}

	@Override
	protected IPropertyDescriptor[] initDescriptors(boolean refresh)
	{
		List<IPropertyDescriptor> descList = new ArrayList<IPropertyDescriptor>();
		List<MTextUser> userList = new ArrayList<MTextUser>();
		KeyBasedProperty property = (KeyBasedProperty) mUserProperties.getProperty(mProperty, null);
		int displayUserCounter = 0;
        // Without the property or a server connection an empty array is returned and mElements
        // keeps its previous content.
        if (property == null || !getMUserOperationHandler().isConnected())
        	return new IPropertyDescriptor[0];
        mElements = property.getElements();
        for (Map.Entry<Object, Object> entry : mElements.entrySet())
        {
			// Entries whose value is a ResultRemovedValue are skipped, so they do not appear as
			// rows.
			if (entry.getValue() instanceof ResultRemovedValue)
				continue;
        	// Keys are cast to String and looked up as user GUIDs; a key with no matching user is
        	// logged and left out rather than shown.
        	MTextUser user = getMUserOperationHandler().getMUserHelper().getUserByGUID((String)entry.getKey());
			if (user == null)
				CommonPlugin.logError(getClass(), String.format(Messages.getString("UsersPropertySource.S_USER_NOT_FOUND"), (String)entry.getKey()));
			else
				userList.add(user);

        }
        // String.compareTo is case-sensitive, so for example "Zoe" sorts before "adam" because
        // uppercase letters come first in UTF-16 order.
        Collections.sort(userList, new Comparator<MTextUser>()
        {
			@Override
			public int compare(MTextUser user1, MTextUser user2) 
			{
				return user1.getPresentationName().compareTo(user2.getPresentationName());

			}
        });
       for (MTextUser user : userList)
		{
			ReadOnlyStringPropertyDescriptor desc = new ReadOnlyStringPropertyDescriptor(user, user.getPresentationName(), true);							
			desc.setLabelProvider(new IconLabelProvider(desc.getLabelProvider()));
			descList.add(desc);
			// The limit is checked after the current user has been added and before the counter is
			// incremented. With numberOfDisplayUsers at 2, the first user checks 2 <= 0, the
			// second 2 <= 1 and the third 2 <= 2. So three users are added, then the show-more
			// row, and the loop stops.
			if (mShowLimitedCount && numberOfDisplayUsers <= displayUserCounter)
			{
				ShowMorePropertyDescriptor showDesc = new ShowMorePropertyDescriptor();
				descList.add(showDesc);
				break;
			}
			// Without a limit the counter is not advanced, since only the limit check reads it.
			if (!mShowLimitedCount)
				continue;
			displayUserCounter++;
		}
		return descList.toArray(new IPropertyDescriptor[descList.size()]);
	}

	/**
	 * Only user rows can be deleted; the show-more row and any other descriptor return false,
	 * matching the type check in removeKeyPropertyItem.
	 */
	@Override
	public boolean isDeletable(IPropertyDescriptor desc)
	{
		return desc.getId() instanceof MTextUser;
	}

	@Override
	public void removeKeyPropertyItem(IPropertyDescriptor keyPropertyItem)
	{
		// The user's key is removed from the property of mOwner; descriptors whose id is not a
		// user are ignored.
		Object id = keyPropertyItem.getId();
		if (id instanceof MTextUser)
			mUserProperties.removeKeyBasedPropertyValue(mOwner, mProperty, ((MTextUser)id).getKey());
	}
	
	@Override
	public IPropertyDescriptor getKeyPropertyItem(int curentSelectionIndex)
	{
		// The index goes straight into DESCRIPTORS, so an index outside that array throws
		// ArrayIndexOutOfBoundsException.
		return DESCRIPTORS[curentSelectionIndex];
	}
	
	@Override
	public void createKeyPropertyItem(IPropertyDescriptor currentPropertyDesc, List<MUserObject> userList)
	{
		// Each selected object's key is added with a null value. userList must not be null because
		// the loop dereferences it, and selectObjectDefinition returns null when the dialog is not
		// confirmed.
		for(MUserObject userObject : userList)
			mUserProperties.addKeyBasedProperty(mOwner, mProperty, userObject.getKey(), null);
	}

	/**
	 * Methode to open the dialog to select the object definition for actual key based property
	 * 
	 *@param shell	The shell where the dialog should be opened
	 *
	 */
	@Override
	public List<MUserObject> selectObjectDefinition(Shell shell)
	{
		UsersSelectionDialog dialog = new UsersSelectionDialog(shell, getMUserOperationHandler().getMTextActivationServer(), true);
		dialog.setFilter(new DialogFilter());

		// Any result other than Window.OK returns null, so callers must handle null as "nothing chosen".
		if (dialog.open() == Window.OK)
			return dialog.getResult();
		else
			return null;
	}
	
	@Override
	public void setCanAttrOverwrite(IPropertyDescriptor currentPropertyDesc, boolean value) {}
	
	@Override
	public void doDefaultAction(IPropertyDescriptor currentPropertyDesc)
	{
		try
		{
			// showView opens or activates each view and throws PartInitException if it cannot,
			// which is logged below; the department view is shown first and the users view second.
			IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
			IViewPart departmentView = activePage.showView("de.dorrevia.mtext.workbench.muser.views.CompanyDepartmentView");
			IViewPart view = activePage.showView("de.dorrevia.mtext.workbench.muser.views.UsersView");
			if (view != null)
			{
				// The descriptor id is cast to MTextUser, which holds for the user rows built in
				// initDescriptors.
				MTextUser mTextUser = (MTextUser) currentPropertyDesc.getId();
				UsersView usersView = (UsersView)view;
				// The user's department key is resolved through the users view's helper, with null
				// as the fallback result. If no department is found, nothing is selected in either
				// view.
				MUserObject department = usersView.getFromHelper(h -> h.getCompanyByKey(mTextUser.getDepartmentKey()) , null);
				if (department != null)
				{
					// The department is selected and focused first. Then the user is selected,
					// revealed in the table with revealTableViewer and focused, so the users view
					// ends up focused.
					StructuredSelection s = new StructuredSelection(department);
					departmentView.getSite().getSelectionProvider().setSelection(s);
					departmentView.setFocus();

					s = new StructuredSelection(currentPropertyDesc.getId());
					view.getSite().getSelectionProvider().setSelection(s);
					usersView.revealTableViewer(mTextUser);
					usersView.setFocus();
				}
			}
		}
		catch(PartInitException e)
		{
			CommonPlugin.logError(getClass(), e.getMessage(),e);
		}
	}

	/**
	 * Returns the map captured by the latest initDescriptors call that got past its early return.
	 * It can still include removed entries and keys with no user, which the descriptors leave out.
	 */
	@Override
	protected Map<Object, Object> getAllElements()
	{
		return mElements;
	}
}
