package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache of resource information and subfolders, grouped by folder.
 *
 * <p>
 * Instances of this class are not thread safe.
 */
public class ResourceInfoCache
	{
	/**
	 * All resources of this cache instance
	 */
	private final Map<FolderName, CachedFolder> mCache = new HashMap<> ();

	/**
	 * Add resource
	 *
	 * @param folder
	 * 		  folder of the resource
	 * @param name
	 * 		  name of resource to get info for
	 * @param title
	 * 		  resource title
	 * @param description
	 * 		  resource description
	 * @param resourceType
	 * 		  resource type of the resource
	 * @param changeDate
	 * 		  date of last change of the resource
	 * @param contentHash
	 * 		  content checksum of resource
	 */
	public void addResource(FolderName folder, String name, String title, String description, ResourceType resourceType, Date changeDate, String contentHash)
		{
		try
			{
			// The base is the project folder below LIB_FOLDER_NAME. The entry itself is filed
			// under a folder rebuilt from "\library" plus folder.getName().
			FolderName base = FolderName.LIB_FOLDER_NAME.addSubFolder(folder.getFirstPathElement());
			folder = FolderName.fromPath("\\library" + folder.getName());
			// The folder chain is registered in the parents' subfolder sets before the resource is
			// added.
			addFolder(folder);

			Set<ResourceInfo> resources = getResources(folder);
			DocumentName resourceName = new DocumentName(folder, name);
			resources.add(
				new ResourceInfo(0L,
					base, resourceName,
					title, description, resourceType, 0, changeDate, contentHash));
			}
		catch (InvalidFolderNameException e)
			{
			// ignore invalid entry
			}
		}

	private void addFolder(FolderName folder)
		{
		// Walks upward adding each folder to its parent's subfolders, and stops once the parent is
		// a project folder.
		FolderName parent = folder.getParentName();
		if (parent != null)
			{
			Set<FolderName> subfolders = getSubfolders(parent);
			subfolders.add(folder);
			if (!parent.isProjectFolder())
				addFolder(parent);
			}
		}

	private CachedFolder getCachedFolder(FolderName folder)
		{
		// Entries are created on lookup, so getResources and getSubfolders never return null and
		// add an empty entry for unknown folders. The returned sets are live views of the cache.
		CachedFolder cachedFolder = mCache.get(folder);
		if (cachedFolder == null)
			{
			cachedFolder = new CachedFolder();
			mCache.put(folder, cachedFolder);
			}
		return cachedFolder;
		}

	/**
	 * Get resources of a specific folder
	 *
	 * @param folder
	 * 		  folder to get resources for.
	 *
	 * @return resources of given folder.
	 */
	public Set<ResourceInfo> getResources(FolderName folder)
		{
		return getCachedFolder(folder).getResources();
		}

	/**
	 * Get subfolders of a specific folder
	 *
	 * @param folder
	 * 		  folder to get subfolders for.
	 *
	 * @return subfolders of given folder.
	 */
	public Set<FolderName> getSubfolders(FolderName folder)
		{
		return getCachedFolder(folder).getSubfolders();
		}

	/**
	 * Helper class to hold all folder related information.
	 */
	private static class CachedFolder
		{
		/**
		 * All resources for the folder.
		 */
		private final Set<ResourceInfo> mResources = new HashSet<> ();

		/**
		 * All Folders in the folder.
		 */
		private final Set<FolderName> mSubfolders = new HashSet<> ();

		/**
		 * Get resources of the folder.
		 * @return resources of the folder
		 */
		public Set<ResourceInfo> getResources()
			{
			return mResources;
			}

		/**
		 * Get subfolders of the folder.
		 * @return subfolders of the folder
		 */
		public Set<FolderName> getSubfolders()
			{
			return mSubfolders;
			}
		}

	/**
	 * Drop all cached datas.
	 */
	void clear()
		{
		mCache.clear();
		}
	}
