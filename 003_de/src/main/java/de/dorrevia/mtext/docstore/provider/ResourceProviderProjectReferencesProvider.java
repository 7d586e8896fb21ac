/*
 * Finds which projects a project references. It loads the project resource at the given time
 * through the wrapped IResourceProvider and wraps that resource's referenced-project array as a
 * list.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Arrays;
import java.util.Date;

public class ResourceProviderProjectReferencesProvider implements ProjectWalker.ProjectReferencesProvider {
    private final IResourceProvider mResourceProvider;

    public ResourceProviderProjectReferencesProvider(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    @Override
    public Iterable<String> getReferencedProjects(final DocumentName projectName, final Date validAt) throws ProviderException {
        IProjectResource project = loadProject(projectName, validAt);
        // If tryLoadResource finds no project, this returns null rather than an empty list, so
        // callers must handle null.
        return project != null ? Arrays.asList(project.getReferencedProjects()) : null;
    }

    private IProjectResource loadProject(DocumentName name, Date validAt) throws ProviderException {
        return (IProjectResource) mResourceProvider.tryLoadResource(null, name, ResourceType.PROJECT, null, validAt);
    }
}
