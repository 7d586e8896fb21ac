/*
 * A search tree resource for models that keeps the resource type given at construction and reads
 * its user roles from the metadata key ModelRoles.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.resource.SearchTreeResource;
import de.dorrevia.mtext.resource.ResourceType;

public class ModelResource extends SearchTreeResource implements
		ResourceInformation
{
	public ModelResource(String projectName, String expression,
			IResourceProvider resourceProvider, ResourceType resourceType)
	{
		super(projectName, expression, resourceProvider);
		// The resource type is written into the inherited field after the base constructor has
		// run.
		mResourceType = resourceType;
	}

	@Override
	protected String getUserRolesMetadataKey()
	{
		return "ModelRoles";
	}

}
