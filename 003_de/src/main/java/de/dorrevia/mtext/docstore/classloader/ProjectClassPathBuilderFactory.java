/*
 * Hands out ProjectClassPathBuilder instances shared through a static cache whose key joins the
 * provider's GUID, the base project name and the provider's content checksum at the given date. A
 * changed checksum therefore produces a new key and a fresh builder. When the provider reports no
 * checksum, every call returns a new builder that is not cached.
 */
package de.dorrevia.mtext.docstore.classloader;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.util.Date;

public class ProjectClassPathBuilderFactory {

	protected static Cache<String, ProjectClassPathBuilder> mProjectClassPathBuilderCache = new Cache<String, ProjectClassPathBuilder>(128L);

	public static ProjectClassPathBuilder getInstance(IResourceProvider resourceProvider, FolderName baseProject) throws IOException, ProviderException {
		return getInstance(resourceProvider, baseProject, null);
	}
	
	/**
	 * Returns the instance, cached per provider, project and content checksum.
	 */
	public static ProjectClassPathBuilder getInstance(IResourceProvider resourceProvider, FolderName baseProject, Date validAt) throws IOException, ProviderException {

		String resourceStoreChecksum = resourceProvider.getContentChecksum(validAt);
		if (resourceStoreChecksum == null) {
			return new ProjectClassPathBuilder(resourceProvider, baseProject);
		}
		
		// The key is plain concatenation, and a null project adds nothing to it.
		String key = resourceProvider.getGUID() + (baseProject == null ? "" : baseProject.getProjectName()) + resourceStoreChecksum;

		ProjectClassPathBuilder projectClassPathBuilder = mProjectClassPathBuilderCache.find(key);

		if (projectClassPathBuilder == null) {
			// Threads asking for the same key lock on the same interned string. The second find
			// stops a thread from building a duplicate when another thread added one while it
			// waited.
			synchronized(key.intern()) {
				projectClassPathBuilder = mProjectClassPathBuilderCache.find(key);

				if (projectClassPathBuilder == null) {
					projectClassPathBuilder = new ProjectClassPathBuilder(resourceProvider, baseProject);
					mProjectClassPathBuilderCache.add(key, projectClassPathBuilder);
				}
			}
		}

		return projectClassPathBuilder;
	}
}
