/*
 * Supplies a project's referenced project names to ProjectWalker by loading the project resource
 * through the wrapped provider and reading its reference array.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Arrays;
import java.util.Date;

public class ResourceProviderProjectReferencesProvider implements ProjectWalker.ProjectReferencesProvider
{
	private final IResourceProvider mResourceProvider;

	public ResourceProviderProjectReferencesProvider(IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
	}

	@Override
	public Iterable<String> getReferencedProjects(DocumentName projectName, Date validAt) throws ProviderException
	{
		IProjectResource project = loadProject(projectName, validAt);
		// A null result from loading yields null rather than an empty list; otherwise
		// Arrays.asList wraps the array as a fixed-size view.
		return (project != null) ? Arrays.asList(project.getReferencedProjects()) : null;
	}

	private IProjectResource loadProject(DocumentName name, Date validAt) throws ProviderException
	{
		return (IProjectResource) mResourceProvider.tryLoadResource(null, name, ResourceType.PROJECT, null, validAt);
	}
}
