/*
 * Specializes the user-rights view for content hub project folders. The tree accepts only project
 * and project-root folders, rights are stored under the content hub root prefix and a fixed
 * attribute, and adding entries is enabled only for those folder types. When a user or role rights
 * entry is selected, getPropertySource reads the current folder's project configuration. It
 * returns the standard content hub property source for library roots and for projects without
 * tenants. Otherwise it returns a tenant variant that shows every permission as a non-editable row
 * carrying an explanation text.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.client.impl.activation.ProjectFolderImpl;
import de.dorrevia.mtext.client.impl.activation.ProjectRootFolderImpl;
import de.dorrevia.mtext.clientserver.RightsPath;
import de.dorrevia.mtext.contenthubsupport.utils.ProjectConfigUtils;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.property.StringPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.Messages;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ContentHubUserRightsView extends UserRightsView
{
	/**
	 * Content provider installed by createPartControl. It returns true only for ProjectFolderImpl
	 * and ProjectRootFolderImpl inputs, so null and every other folder type give false.
	 */
	protected class ContentHubViewContentProvider extends ViewContentProvider
	{

		protected ContentHubViewContentProvider() {
			super();
		}
		
		@Override
		protected boolean shouldProcessElement(Object inputElement)
		{
			if (!(inputElement instanceof ProjectFolderImpl) && !(inputElement instanceof ProjectRootFolderImpl))
				return false;
			
			return true;
		}

	}

	@Override
	public void createPartControl(Composite parent) 
	{
		super.createPartControl(parent);
		// This runs after super.createPartControl, so this filtering provider is the one left on
		// the viewer.
		mViewer.setContentProvider(new ContentHubViewContentProvider());
	}

	protected String getRootPath()
	{
		return RightsPath.CONTENTHUB_ROOT_PREFIX;
	}


	@Override
	protected String getRightsAttribute(boolean root)
	{
		// The root flag is ignored, so root and non-root folders use the same attribute.
		return "_rightsContentHub";
	}

	
	/**
	 * Only the two project folder types come back as folders; any other object, including null,
	 * gives null.
	 */
	protected AbstractFolder getSelectedFolderFromObject(Object selected)
	{
		if (selected instanceof ProjectFolderImpl)
			return (ProjectFolderImpl)selected;
		else if (selected instanceof ProjectRootFolderImpl)
			return (ProjectRootFolderImpl)selected;

		return null;
	}

	@Override
	public IPropertySource getPropertySource(Object object) {

		// Only user and role rights entries get a property source; other objects, and the case
		// with no current folder, yield null.
		if(object instanceof FolderUserRights || object instanceof FolderRoleRights) 
		{
			if (getCurrentFolder() == null) 
				return null;

			FolderName fullFolderName = new FolderName(getCurrentFolder().getQualifiedName());
			if (fullFolderName.isLibraryRootFolder()) {
				return new ContentHubUserRightsPropertySource(this, object);
			}
			
			// Tenants are looked up for the project folder derived from the current folder's
			// qualified name, with its fragment name resolved.
			FolderName projectFolder = fullFolderName.getProjectFolder().resolveFragmentName();
			
			// The activation server is refreshed before its internal resource provider is fetched
			// and the project config is loaded through it.
			mOperationHandler.getMTextActivationServer().refresh();
			
			IResourceProvider internalResourceProvider = mOperationHandler.getMTextActivationServer().getInternalResourceProvider();
			ProjectConfigUtils.ProjectsTenants tenants = ProjectConfigUtils.getResolvedTenant(internalResourceProvider, 
					(FolderName f, IResourceProvider p)-> ProjectConfigUtils.loadProjectConfig(f,p), projectFolder);
			
			List<String> tenantsList = tenants.getProjectTenantsIncludingInherited();
			// The tenant variant is used only when the project folder has fragments and at least
			// one tenant, own or inherited; a null tenant list counts as none.
			if (!projectFolder.hasFragments() || tenantsList == null || tenantsList.isEmpty())
				return new ContentHubUserRightsPropertySource(this, object);
			
			return new ContentHubTenantUserRightsPropertySource(this, object);
		}
		
		return null;
	}

	@Override
	protected boolean shouldEnableAdd()
	{
	    AbstractFolder currentFolder = getCurrentFolder();
		// A null current folder fails both instanceof checks, so adding stays disabled.
		if (currentFolder instanceof ProjectFolderImpl || currentFolder instanceof ProjectRootFolderImpl)
		{
			return true;
		}

		return false;
	}
	
	static class ContentHubUserRightsPropertySource extends UserRightsPropertySource
	{
	    public ContentHubUserRightsPropertySource(UserRightsView usersView, Object inputElement)
	    {
	        super(usersView, inputElement);
	    }

	    /**
	     * Both content hub property sources list the permissions that AccessPermission returns for
	     * the flag true.
	     */
	    protected AccessPermission[] getRelevantPermissions()
	    {
	        return AccessPermission.getPermissions(true);
	    }
	}

	static class ContentHubTenantUserRightsPropertySource extends ContentHubUserRightsPropertySource
	{
		public ContentHubTenantUserRightsPropertySource(UserRightsView usersView, Object inputElement)
		{
			super(usersView, inputElement);
		}

		@Override
		protected IPropertyDescriptor[] initDescriptors()
		{
			// One descriptor is built per permission, in the same order. Each overrides
			// createPropertyEditor to return null, so the property sheet offers no cell editor and
			// the values cannot be changed there. Categories come from the inherited getCategory.
			AccessPermission[] permissions = getRelevantPermissions();
			PropertyDescriptor[] result = new PropertyDescriptor[permissions.length];
			for (int index = 0; index < permissions.length; index++)
			{
				result[index] = new StringPropertyDescriptor(permissions[index], getPermissionCaption(permissions[index]))
				{
					
					@Override
					public CellEditor createPropertyEditor(Composite parent)
					{
						return null;
					}
				}; 
				
				result[index].setCategory(getCategory(permissions[index]));
			}
			
			return result;
		}
		
		@Override
		public Object getPropertyValue(Object id)
		{
			// Every property id shows the same localized explanation instead of an actual
			// permission value.
			return Messages.getString("ContentHubUserRightsView.TenantAssignRulesExplanation");
		}
	}
}
