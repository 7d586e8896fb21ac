/*
 * Builds the nodes of a model search tree: the root, named folders and resource leaves. Folders
 * receive this factory, its roles and its resource type, while resources receive its resource
 * provider and resource type, so the nodes share the settings the factory was built with.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.ModelSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Locale;

public class ModelSearchTreeFactory extends ModelSearchTreeFactoryBase
{
	public ModelSearchTreeFactory(IResourceProvider resourceProvider,
			String[] roles, Locale locale, ResourceType resourceType)
	{
		super(resourceProvider, roles, locale, resourceType);
	}

	public AbstractSearchTreeFolderBase createSearchTreeFolder(String project,
			String expression, String sortOrder, DocumentName resourceName)
	{
		// Folders built here carry a sort order and a resource name, unlike the root.
		AbstractSearchTreeFolderBase result = new ModelSearchTreeFolder(this,
				project, expression, sortOrder, resourceName, getRoles(),
				getResourceType());
		return result;
	}

	@Override
	protected SearchTreeFolderBase createSearchTreeRoot(String project)
	{
		// The root gets only the project, with no name, sort order or resource name.
		SearchTreeFolderBase result = new ModelSearchTreeFolder(this,
				project, getRoles(), getResourceType());
		return result;
	}

	@Override
	protected ResourceBase createResource(String project, String expression)
	{
		// Resources are given no roles; only the provider and resource type pass through.
		return new ModelResource(project, expression, getResourceProvider(),
				getResourceType());
	}

}
