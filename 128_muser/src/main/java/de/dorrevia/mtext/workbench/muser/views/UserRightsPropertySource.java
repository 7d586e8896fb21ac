package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.internalapi.activation.FolderRightsFactory;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.IFolderRights;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.operations.SetFolderAccessRights;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property source for the folder access rights of a user or role.
 * 
 */
class UserRightsPropertySource implements IPropertySource
{
    /**
     * Runs during field initialization, before the constructor body. Overrides of
     * getRelevantPermissions therefore cannot rely on subclass fields or on mUsersRightsView.
     */
    private IPropertyDescriptor[] DESCRIPTORS = initDescriptors();
    
    /**
     * Groups permissions into sheet categories. Any permission not listed returns null and shows
     * uncategorized.
     */
    protected static String getCategory(AccessPermission perm)
    {
        if (perm == AccessPermission.CREATE_DOCUMENTS || 
            perm == AccessPermission.REMOVE_DOCUMENTS ||
            perm == AccessPermission.READ_DOCUMENTS ||
            perm == AccessPermission.WRITE_DOCUMENTS ||
            perm == AccessPermission.PRINT_DOCUMENTS )
            return Messages.getString("UserRightsView.access_permission_category_document"); //$NON-NLS-1$
        else if (perm == AccessPermission.CREATE_FOLDERS ||
                 perm == AccessPermission.REMOVE_FOLDERS ||
                 perm == AccessPermission.LIST_DOCUMENTS ||
                 perm == AccessPermission.LIST_FOLDERS )
            return Messages.getString("UserRightsView.access_permission_category_folder"); //$NON-NLS-1$
        else if (perm == AccessPermission.UNLOCK_DOCUMENTS)
        	return Messages.getString("UserRightsView.access_permission_category_special");  //$NON-NLS-1$
        else if (perm == AccessPermission.CONTENTHUB_MODIFICATION ||
        		 perm == AccessPermission.CONTENTHUB_SHOW_FOLDER)
        	return Messages.getString("UserRightsView.access_permission_category_contenthub");  //$NON-NLS-1$

        return null;
    }

    /**
     * Falls back to the enum name when the bundle has no caption for the permission.
     */
    protected static String getPermissionCaption(AccessPermission perm)
    {
        String sKey = perm.name();
        
        String sCaption = Messages.getString("UserRightsView.access_permission_" + sKey); //$NON-NLS-1$
        if (sCaption == null)
            sCaption = sKey;
        
        return sCaption;
    }
    
    protected IPropertyDescriptor[] initDescriptors()
    {
        final AccessPermission[] perms = getRelevantPermissions();
        PropertyDescriptor[] descs = new PropertyDescriptor[perms.length];
        for (int i = 0; i < perms.length; ++i)
        {
            descs[i] = new BooleanPropertyDescriptor(perms[i], getPermissionCaption(perms[i])) {
                @Override
                public CellEditor createPropertyEditor(Composite parent)
                {
                    // Checked each time an editor is requested. When modification is not allowed,
                    // the null editor leaves the cell read-only.
                    return mUsersRightsView.isModificationAllowed() ? super.createPropertyEditor(parent) : null;
                }};
                
            descs[i].setCategory(getCategory(perms[i]));
        }
        return descs;
    }
    
    /**
     * Overridable hook that decides which permissions get a descriptor.
     */
    protected AccessPermission[] getRelevantPermissions()
    {
    	return AccessPermission.getPermissions(false);
    }
    
    private IFolderRights mRights = null;
    private UserRightsView mUsersRightsView;
    
    public UserRightsPropertySource(UserRightsView usersView, Object rightsContainer)
    {
        mUsersRightsView = usersView;
        // Any other container leaves mRights null, so every property reads as unset.
        if (rightsContainer instanceof IFolderRights)
            mRights = (IFolderRights)rightsContainer;
        else
            mRights = null;
    }

    /**
     * Returns an editable value for this IPropertySource.
     *
     * @return the folder rights
     */
    @Override
    public Object getEditableValue()
    {
        return mRights;
    }
    
    private FolderAccessRights getFolderAccessRights()
    {
        if (mRights != null)
            return mRights.getAccessRights();
        else
            return null;
    }

    /**
     * Returns the list of <code>IPropertyDescriptor</code>'s for this <code>IPropertySource</code>.
     *
     * @return the property descriptors
     */
    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return DESCRIPTORS;
    }

    /**
     * Returns the value for the property with the given id, if it has one.
     *
     * @param id propertyId
     * @return Integer 0 if the permission is granted, 1 if not, or <code>null</code> without rights
     */
    @Override
    public Object getPropertyValue(Object id)
    {
        if (mRights == null)
            return null;
        
        return getFolderAccessRights().isPermissionGranted((AccessPermission)id) ? Integer.valueOf(0) : Integer.valueOf(1);
    }

    /**
     * Returns whether the property with the given id has a value.
     *
     * @param id 
     * @return <code>true</code> if the property has a value, and
     * <code>false</code> otherwise
     */
    @Override
    public boolean isPropertySet(Object id)
    {
        if (getPropertyValue(id) != null)
            return true;
        else
            return false;
    }

    /**
     * Resetting is not supported.
     * @param id 
     */
    @Override
    public void resetPropertyValue(Object id)
    {
    }

    /**
     * Sets the value of the property identified by the given id to the given value.
     *
     * @param id 
     * @param value Integer 0 to grant the permission, any other value to revoke it
     */
    @Override
    public void setPropertyValue(Object id, Object value)
    {
        boolean prop = ((Integer)value).intValue() == 0;
        
        if (id instanceof AccessPermission)
        {
            FolderAccessRights rCopy = getFolderAccessRights();
            // The last argument tells the factory whether these rights belong to a role rather
            // than a user.
            FolderAccessRights modRights = FolderRightsFactory.getModifiedFolderAccessRights(rCopy, (AccessPermission)id, prop, mRights instanceof FolderRoleRights);
            // Only a real change updates the local rights and records an action. The action
            // carries both old and new rights and the key of the current folder attribute
            // definition, which must be an Integer.
            if (!modRights.equals(rCopy))
            {
            	mRights.setAccessRights(modRights);
                mUsersRightsView.doAction(new SetFolderAccessRights(mUsersRightsView.mOperationHandler.getUserFromFolderRights(mRights, true), 
                										rCopy, modRights, ((Integer)mUsersRightsView.getCurrentFolderAttrDef(true).getKey()).intValue()));
            }
        }
    }
}
