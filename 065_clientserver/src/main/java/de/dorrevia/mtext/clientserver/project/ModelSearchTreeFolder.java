/*
 * A search tree folder for models. It selects the MODEL user-roles filter type and reports the
 * resource type it was given, which AbstractSearchTreeFolderImpl uses to convert its filter. The
 * three constructors cover the root, a named folder, and a folder with sort order and resource
 * name; each stores the resource type after the base constructor has run.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

public class ModelSearchTreeFolder extends AbstractSearchTreeFolderImpl
		implements SearchTreeFolder
{
	private final ResourceType mResourceType;

	public ModelSearchTreeFolder(SearchTreeFactoryBase factory,
			String projectName, String[] roles, ResourceType resourceType)
	{
		super(factory, projectName, roles);
		mResourceType = resourceType;
	}

	public ModelSearchTreeFolder(SearchTreeFactoryBase factory,
			String projectName, String name, String[] roles,
			ResourceType resourceType)
	{
		super(factory, projectName, name, roles);
		mResourceType = resourceType;
	}

	public ModelSearchTreeFolder(SearchTreeFactoryBase factory,
			String projectName, String name, String sortOrder,
			DocumentName resourceName, String[] roles, ResourceType resourceType)
	{
		super(factory, projectName, name, sortOrder, resourceName, roles);
		mResourceType = resourceType;
	}

	@Override
	protected UserRolesFilterType getUserRolesFilterType()
	{
		return UserRolesFilterType.MODEL;
	}

	public ResourceType getResourceType()
	{
		return mResourceType;
	}
}
