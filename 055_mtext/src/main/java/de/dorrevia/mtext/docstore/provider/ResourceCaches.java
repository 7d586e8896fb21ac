package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IReferencableResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Assembly of additional resource caches
 */
public class ResourceCaches
{
   /**
    * Filled with one ResourceCache per ResourceType in the constructor. The clear loops and
    * removeWithReferencedBy therefore read from this map without a null check. The list, query and
    * facet maps below are filled lazily instead.
    */
   private final Map<ResourceType, ResourceCache> mResourceCaches = new EnumMap<ResourceType, ResourceCache>(ResourceType.class);

   /** Cache for resources lists for each resource type. Do not query resource list for each editor start */
   private final Map<ResourceType, ResourceListCache> mResourceListCaches = new EnumMap<ResourceType, ResourceListCache>(ResourceType.class);

   /** @see #isThreadSafe() */
   private final boolean mThreadSafe;

   /** Cached projects of the workspace */
   private final HashSet<FolderName> mProjects = new HashSet<FolderName>();

   /** Outgoing project references */
   private final HashMap<FolderName /* Project which has references */,
      HashSet<FolderName /* Referenced projects */>> mProjectReferences =
      new HashMap<FolderName, HashSet<FolderName>>();

   /** Incoming project references */
   private final HashMap<FolderName /* Project which is referenced */,
      HashSet<FolderName /* Referencing projects */>> mReferencingProjects =
      new HashMap<FolderName, HashSet<FolderName>>();

   /** Cache allowing to query objects of a specific type with specific parameters.
    * For example facets already returned, documents which are named like xyz */
   private final Map<ResourceType, ResourceQueryCache> mQueryCache =
      new EnumMap<ResourceType, ResourceQueryCache>(ResourceType.class);

   /** Cached queries for facet values since they can be build out of large numbers of results */
   private final Map<ResourceType, FacetQueryCache> mFacetQueryCache =
      new EnumMap<ResourceType, FacetQueryCache>(ResourceType.class);

   /** Name of a metadata document which knowledge is bound to a project, otherwise you need to know
    * if the metadata is part of a toplevel resource */
   public static final String PROJECT_METADATA_DOCUMENT_NAME = "project.metadata";

   /**
    * @return true if all caches access shall be threadsafe
    */
   public boolean isThreadSafe()
   {
      return mThreadSafe;
   }

   public ResourceCaches()
   {
      this(false);
   }

   /**
    * Create a new ResourceCaches class.
    * @param threadSafe all items will be thread safe (or synchronized)
    */
   public ResourceCaches(boolean threadSafe)
   {
      mThreadSafe = threadSafe;
      // Every type gets its cache up front. No later code adds to or removes from this map.
      for (ResourceType resourceType : ResourceType.values())
      {
         mResourceCaches.put(resourceType, new ResourceCache());
      }
   }

   /**
    * Get resource cache for the specified type
    * @param resourceType the type of cache
    * @return the cache for the specified type.
    */
   public ResourceCache getCacheForType(ResourceType resourceType)
   {
      return mResourceCaches.get(resourceType);
   }


   /**
    * Clears all resource caches and query caches
    */
   public void resourceCacheInvalidated()
   {
      // Unlike clear(), this keeps the cached projects and the resource list caches.
      for (ResourceType resourceType : ResourceType.values())
      {
         mResourceCaches.get(resourceType).clear();
      }

      synchronized (mQueryCache)
      {
         mQueryCache.clear();
      }
      synchronized (mFacetQueryCache)
      {
         mFacetQueryCache.clear();
      }
   }

   /**
    * Resource was removed or changed.
    * @param resourceName the resource name.
    */
   public void remove(DocumentName resourceName)
   {
      // One document name can stand for several resource types. The cache of each of those types
      // is purged.
      ResourceVersion version = ResourceVersion.newSingleVersion(resourceName);
      ResourceType[] types = ResourceType.fromDocumentName(resourceName);
      String fileName = resourceName.getName();

      for (ResourceType resourceType : types)
      {
         removeWithReferencedBy(version, resourceType);
         if (ResourceType.METADATA_CONTAINER.equals(resourceType))
         {
            // A project-wide metadata document applies to every cached resource of that project
            // and of the projects it references. Those entries are dropped together with all query
            // caches.
            if (PROJECT_METADATA_DOCUMENT_NAME.equals(fileName))
            {
               // Remove all resources which belong to the project and have metadata information assigned
               ResourceCache cache = mResourceCaches.get(resourceType);
               removeDependantMetadata(resourceName.getFolderName(), cache);
               clearQueryCaches();
            }
            else
            {
               // Strips the last nine characters, the length of ".metadata", to get the described
               // document. For example, "letter.xml.metadata" becomes "letter.xml", and the query
               // caches of that document's type are cleared.
               String original = fileName.substring(0, fileName.length()
                  - ".metadata".length());
               ResourceType originalType = ResourceType.fromFilename(original);
               clearQueryCache(originalType);
            }
         }
         else if (ResourceType.TRANSLATION.equals(resourceType))
         {
            clearQueryCaches();
         }
         // Runs for every type, also after the metadata and translation branches above.
         clearResourceQueryCache(resourceType);
      }

      synchronized (mResourceListCaches)
      {
         // A ".project" change drops the list caches of all types, not only those of the
         // document's types.
         if (".project".equals(fileName))
         {
            mResourceListCaches.clear();
            clearQueryCaches();
         }
         else
         {
            for(int i = 0; i < types.length; i++)
            {
               // List caches are only created by getListCacheFor, so a type may have none yet.
               ResourceListCache cache = mResourceListCaches.get(types[i]);
               if (cache != null)
               {
                  cache.clear();
               }
            }
         }
      }
   }

   /**
    * Clear all resource versions which relate to metadata document name for
    * the specified folder (directly or by reference).
    * @param folderName the folder in which the metadata changed
    * @param cache the cache which may contain entries
    */
   protected void removeDependantMetadata(FolderName folderName, ResourceCache cache)
   {
      // Null when no outgoing references are cached. Then only entries of the folder itself are
      // removed.
      Set<FolderName> projectReferences = getProjectReferences(folderName);

      // Keys are collected first and removed after the loop, so the cache is not changed while its
      // entries are walked.
      HashSet<ResourceVersion> toRemove = new HashSet<ResourceVersion>();

      for (Map.Entry<ResourceVersion, ResourceCacheEntry> entry : cache.entries())
      {
         FolderName fldr = entry.getKey().getName().getFolderName();
         // An entry in a project subfolder counts as belonging to its project folder.
         if (fldr.isProjectSubfolder())
         {
            fldr = fldr.getProjectFolder();
         }
         if ((projectReferences != null && projectReferences.contains(fldr))
             || folderName.equals(fldr))
         {
            toRemove.add(entry.getKey());
         }
      }
      for(ResourceVersion resourceVersion : toRemove)
      {
         cache.remove(resourceVersion);
      }
   }

   /**
    * Clear both query caches
    */
   private void clearQueryCaches()
   {
      // Each map is locked on its own, and the two locks are never held together.
      synchronized (mFacetQueryCache)
      {
         mFacetQueryCache.clear();
      }
      synchronized (mQueryCache)
      {
         mQueryCache.clear();
      }
   }

   /**
    * Remove version from cache
    * @param version the version to remove
    * @param resourceType the type to remove
    */
   @SuppressWarnings("unchecked")
   private void removeWithReferencedBy(ResourceVersion version, ResourceType resourceType)
   {
      // A removed resource that can be referenced passes every document in its getReferencedBy
      // list back to remove(DocumentName). This repeats for the documents referencing those.
      ResourceCache cache = mResourceCaches.get(resourceType);
      ResourceCacheEntry entry = cache.remove(version);
      if (entry != null)
      {
         IResource resource = entry.getResource();
         if (resource instanceof IReferencableResource)
         {
            for (DocumentName referencedBy : ((IReferencableResource) resource).getReferencedBy()
               .iterable())
            {
               remove(referencedBy);
            }
         }
      }
      else if (isReferencableResource(resourceType))
      {
         // remove all versions which relate to the same name (referenced by may still be invalid)
         Object[] entries = cache.entries();
         DocumentName versionName = version.getName();
         // Reached when no entry matched the single version built in remove(). Every cached
         // version with the same name is dropped along with its referencing documents. The entries
         // array is taken before the loop, so removals inside it do not change what is iterated.
         for (Object o : entries)
         {
            Map.Entry<ResourceVersion, ResourceCacheEntry> record = (Map.Entry<ResourceVersion, ResourceCacheEntry>) o;
            ResourceVersion recordKey = record.getKey();
            if (recordKey.getName().equals(versionName))
            {
               cache.remove(recordKey);
               ResourceCacheEntry value = record.getValue();
               IResource resource = value.getResource();
               if (resource instanceof IReferencableResource)
               {
                  for (DocumentName referencedBy : ((IReferencableResource) resource)
                     .getReferencedBy().iterable())
                  {
                     remove(referencedBy);
                  }
               }
            }
         }
      }
   }

   /**
    * Only these four types take the name-wide removal in removeWithReferencedBy.
    */
   private boolean isReferencableResource(ResourceType resourceType)
   {
      return ResourceType.DATA_MODEL.equals(resourceType)
         || ResourceType.PROPERTIES.equals(resourceType)
         || ResourceType.CONFIGURATION.equals(resourceType)
         || ResourceType.PAGE_LAYOUT.equals(resourceType);
   }

   /**
    * Clear document resource cache
    */
   public void clear()
   {
      // Also drops the cached projects and the list caches. The project reference maps are kept.
      for (ResourceType resourceType : ResourceType.values())
      {
         mResourceCaches.get(resourceType).clear();
      }

      synchronized (mProjects)
      {
         mProjects.clear();
      }
      synchronized (mQueryCache)
      {
         mQueryCache.clear();
      }
      synchronized (mFacetQueryCache)
      {
         mFacetQueryCache.clear();
      }

      synchronized (mResourceListCaches)
      {
         mResourceListCaches.clear();
      }
   }


   /**
    * Listener which allows to add this cache to a document provider.
    */
   public class Listener implements IResourceChangeListener
   {

      /**
       * {@inheritDoc}
       */
      public void resourceChanged(DocumentName resourceName)
      {
         remove(resourceName);
      }

      /**
       * {@inheritDoc}
       */
      public void resourceChanged(DocumentName[] resourceName)
      {
         for(int i = 0; i < resourceName.length; i++)
         {
            resourceChanged(resourceName[i]);
         }
      }

      /**
       * {@inheritDoc}
       */
      public void resourceCacheInvalidated()
      {
         // An invalidation event runs the full clear(), so projects and list caches are dropped as
         // well.
         clear();
      }
   }

   /**
    * Set/find the cached projects
    * @param projects an array with project names
    */
   public void setProjects(FolderName[] projects)
   {
      synchronized (mProjects)
      {
         // Replaces the previous set entirely, and duplicate names collapse into one.
         mProjects.clear();
         for (FolderName project : projects)
         {
            mProjects.add(project);
         }
      }
   }

   /**
    * Check if project-cache has been initialized before.
    * @return true if project cache was set with projects.
    */
   public boolean isProjectCacheInitialized()
   {
      synchronized (mProjects)
      {
         // Passing an empty array to setProjects leaves the cache reported as not initialized.
         return mProjects.size() > 0;
      }
   }

   /**
    * Clients needs a copy from the main project cache (assembled
    * with {@link #setProjects(FolderName[])})
    * @return a copy of all projects in the workspace
    */
   public FolderName[] getProjects()
   {
      synchronized (mProjects)
      {
         return mProjects.toArray(new FolderName[mProjects.size()]);
      }
   }

   /**
    * Clears the internal project resource cache
    */
   public void clearProjectCache()
   {
      synchronized (mProjects)
      {
         mProjects.clear();
      }
   }

   /**
    * Retrieve a cached result
    * @param project the project in which the reference is defined
    * @return a precalculated list of referenced projects (outgoing references).
    */
   public Set<FolderName> getProjectReferences(FolderName project)
   {
      // Returns null when nothing is cached for the project, which differs from an empty result.
      // Otherwise it returns a copy made under the set's own lock, so callers cannot change the
      // cached set.
      HashSet<FolderName> refs;
      synchronized (mProjectReferences)
      {
         refs = mProjectReferences.get(project);
      }
      if (refs == null)
      {
         return null;
      }
      synchronized (refs)
      {
         return (Set<FolderName>) refs.clone();
      }
   }

   /**
    * Set a new result for project references. If you call this method
    * with a Set, you must ensure that the project cache is initialized
    * with existing projects.
    * @param project the project which has resource name references
    * @param result a number of result entries
    */
   public void setProjectReferences(FolderName project, Set<FolderName> result)
   {
      // The copy is made before taking the map lock, so later changes to the caller's set do not
      // reach the cache. A null result is stored as a null mapping and reads back like an uncached
      // project.
      HashSet<FolderName> copy = copySet(result);
      synchronized (mProjectReferences)
      {
         mProjectReferences.put(project, copy);
      }
   }

   /**
    * Remove a project reference cache entry for the passed project
    * @param project the project for which the cache shall be cleared.
    */
   public void clearProjectReferences(FolderName project)
   {
      synchronized (mProjectReferences)
      {
         mProjectReferences.remove(project);
      }
   }

   /**
    * Retrieve a cached result
    * @param project the referenced project
    * @return a precalculated list of referencing projects (incoming references).
    */
   public Set<FolderName> getReferencingProjects(FolderName project)
   {
      HashSet<FolderName> result;
      synchronized (mReferencingProjects)
      {
         result = mReferencingProjects.get(project);
      }
      if (result == null)
      {
         return null;
      }
      synchronized (result)
      {
         return (Set<FolderName>) result.clone();
      }
   }

   /**
    * Null stays null. A HashSet is cloned shallowly, and any other set is copied into a new
    * HashSet.
    */
   private HashSet<FolderName> copySet(Set<FolderName> set)
   {
      if (set == null)
      {
         return null;
      }
      HashSet<FolderName> result;
      if (set instanceof HashSet<?>)
      {
         result = (HashSet<FolderName>) set;
         result = (HashSet<FolderName>) result.clone();
      }
      else
      {
         result = new HashSet<FolderName>();
         result.addAll(set);
      }
      return result;
   }

   /**
    * Set a new result for referencing projects
    * @param project the project
    * @param result a number of result entries
    */
   public void setReferencingProjects(FolderName project, Set<FolderName> result)
   {
      HashSet<FolderName> copy = copySet(result);
      synchronized (mReferencingProjects)
      {
         mReferencingProjects.put(project, copy);
      }
   }

   /**
    * Remove all referencing project cache entries which contain the passed project
    * @param project the project for which the cache shall be cleared.
    */
   public void clearReferencingProjects(FolderName project)
   {
      // Keys are collected first and removed after the loop, which avoids changing the map while
      // walking its entry set. Every entry whose referencing set contains the project is dropped,
      // not the project's own entry.
      ArrayList<FolderName> remove = new ArrayList<FolderName>();
      synchronized (mReferencingProjects)
      {
         for (Map.Entry<FolderName, HashSet<FolderName>> e : mReferencingProjects.entrySet())
         {
            FolderName key = e.getKey();
            HashSet<FolderName> refs = e.getValue();
            if (refs != null && refs.contains(project))
            {
               remove.add(key);
            }
         }
         for(int i = 0; i < remove.size(); i++)
         {
            mReferencingProjects.remove(remove.get(i));
         }
      }
   }

   /**
    * Return a list cache for a specific type. Allows to cache queries like
    * "return all configurations available"
    * @param type the resource type to return the list cache for
    * @return the list cache for the type
    */
   public ResourceListCache getListCacheFor(ResourceType type)
   {
      // Created under the map lock, so concurrent callers for the same type get the same instance.
      synchronized (mResourceListCaches)
      {
         ResourceListCache cache = mResourceListCaches.get(type);
         if (cache == null)
         {
            cache = new ResourceListCache();
            mResourceListCaches.put(type, cache);
         }
         return cache;
      }
   }

   /**
    * Return a query cache for a specific type. Allows to cache queries like
    * "return all configurations starting with abc/"
    * @param resourceType the type to return the query cache for
    * @return the query result cache
    */
   public ResourceQueryCache getQueryCache(ResourceType resourceType)
   {
      synchronized (mQueryCache)
      {
         ResourceQueryCache result = mQueryCache.get(resourceType);
         if (result == null)
         {
            result = new ResourceQueryCache();
            mQueryCache.put(resourceType, result);
         }
         return result;
      }
   }

   /**
    * Clear the specialized (and the corresponding common) resource query cache.
    * The list cache is not cleared by this method.
    * @param resourceType the resource type which shall be cleared
    */
   public void clearResourceQueryCache(ResourceType resourceType)
   {
      // The common type may be null. The private clear method skips it in that case.
      ResourceType commonType = resourceType.getCommonType();

      clearQueryCache(resourceType, commonType);
   }

   /**
    * Return a facet query cache for a specific type.
    * @param resourceType the type to return the query cache for
    * @return the query result cache
    */
   public FacetQueryCache getFacetQueryCache(ResourceType resourceType)
   {
      synchronized (mFacetQueryCache)
      {
         FacetQueryCache result = mFacetQueryCache.get(resourceType);
         if (result == null)
         {
            result = new FacetQueryCache();
            mFacetQueryCache.put(resourceType, result);
         }
         return result;
      }
   }

   /**
    * Clears all query caches for the specified type. When a resource changes, the
    * query result may no longer be correct.
    * @param resourceType the resource type to clear
    */
   public void clearQueryCache(ResourceType resourceType)
   {
      // Clears both the facet and the query cache, whereas clearResourceQueryCache leaves the
      // facet cache alone.
      ResourceType commonType = resourceType.getCommonType();

      clearFacetQueryCache(resourceType, commonType);
      clearQueryCache(resourceType, commonType);
   }

   /**
    * Clear the facet query cache for the specified resource types
    * @param resourceType the resource type to clear the cache of
    * @param commonType the common resource type to clear the cache of (may be null)
    */
   private void clearFacetQueryCache(ResourceType resourceType, ResourceType commonType)
   {
      synchronized (mFacetQueryCache)
      {
         FacetQueryCache cache = mFacetQueryCache.get(resourceType);
         if (cache != null)
         {
            cache.clear();
         }
         if (commonType != null)
         {
            cache = mFacetQueryCache.get(commonType);
            if (cache != null)
            {
               cache.clear();
            }
         }
      }
   }

   /**
    * Clear the query cache for the specified resource types
    * @param resourceType the resource type to clear the cache of
    * @param commonType the common resource type to clear the cache of (may be null)
    */
   private void clearQueryCache(ResourceType resourceType, ResourceType commonType)
   {
      synchronized (mQueryCache)
      {
         ResourceQueryCache queryCache = mQueryCache.get(resourceType);
         if (queryCache != null)
         {
            queryCache.clear();
         }
         if (commonType != null)
         {
            queryCache = mQueryCache.get(commonType);
            if (queryCache != null)
            {
               queryCache.clear();
            }
         }
      }
   }
}
