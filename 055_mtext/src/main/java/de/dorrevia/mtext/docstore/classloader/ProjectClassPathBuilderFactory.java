package de.dorrevia.mtext.docstore.classloader;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.util.Date;

public class ProjectClassPathBuilderFactory
{
   /**
    * Shared by all callers and keyed by provider GUID, project name and content checksum, so a
    * content change leads to a new key rather than a stale entry. Constructed with 128L.
    */
   protected static Cache<String, ProjectClassPathBuilder> mProjectClassPathBuilderCache = new Cache<String, ProjectClassPathBuilder>(128L);

   /**
    * Get a ProjectClassPathBuilder. If it exists, retrieve it from the
    * cache, otherwise create a new ProjectClassPathBuilder and add it to the
    * cache.
    *
    * <p>
    * The returned ProjectClassPathBuilder may be shared with other threads or
    * applications.
    *
    * @param resourceProvider the resource provider to work with
    * @param baseProject the base project. Must be a top-level project (not a nested project). Can be null for main project
    * @return the class builder for the project
    * @throws ProviderException when an error occurs in the resource provider
    * @throws IOException when an I/O error occurs
    */
   public static ProjectClassPathBuilder getInstance(IResourceProvider resourceProvider,
      FolderName baseProject) throws IOException, ProviderException
   {
      // Passes no validAt date.
      return getInstance(resourceProvider, baseProject, null);
   }

   /**
    * Get a ProjectClassPathBuilder. If it exists, retrieve it from the
    * cache, otherwise create a new ProjectClassPathBuilder and add it to the
    * cache.
    *
    * <p>
    * The returned ProjectClassPathBuilder may be shared with other threads or
    * applications.
    *
    * @param resourceProvider the resource provider to work with
    * @param baseProject the base project. Must be a top-level project (not a nested project). Can be null for main project
    * @param validAt determine store state with the given date and time
    * @return the class builder for the project
    * @throws ProviderException when an error occurs in the resource provider
    * @throws IOException when an I/O error occurs
    */
   public static ProjectClassPathBuilder getInstance(IResourceProvider resourceProvider,
      FolderName baseProject, Date validAt)
      throws IOException, ProviderException
   {
      // Checksum of the store state at validAt. It versions the cache key.
      String lastUpdate = resourceProvider.getContentChecksum(validAt);

      // Without a content checksum no cached instance is used.
      if (lastUpdate == null)
      {
         // Built fresh on every call and never cached.
         return new ProjectClassPathBuilder(resourceProvider, baseProject, validAt);
      }

      // Plain concatenation, e.g. GUID "g1", project "P" and checksum "c7" give "g1Pc7". A null
      // project contributes nothing.
      String cacheKey = resourceProvider.getGUID() +
         (baseProject == null ? "" : baseProject.getProjectName()) + lastUpdate;

      ProjectClassPathBuilder projectClassPathBuilder =
         mProjectClassPathBuilderCache.find(cacheKey);
      if (projectClassPathBuilder == null)
      {
         // syncronize to avoid, that the ProjectClassPathBuilder will be created a seccond time in another thread.
         synchronized(cacheKey.intern())
         {
            // The interned key makes equal keys share one monitor, so only the first thread to get
            // here builds; the others find its entry.
            projectClassPathBuilder =
               mProjectClassPathBuilderCache.find(cacheKey);
            if (projectClassPathBuilder == null)
            {
               projectClassPathBuilder =
                  new ProjectClassPathBuilder(resourceProvider, baseProject, validAt);

               mProjectClassPathBuilderCache.add(cacheKey,
                  projectClassPathBuilder);
            }
         }
      }

      return projectClassPathBuilder;
   }
}
