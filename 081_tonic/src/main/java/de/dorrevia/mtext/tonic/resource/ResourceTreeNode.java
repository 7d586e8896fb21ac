/*
 * Holds one parsed folder listing, its subfolders and resources, each reachable by name. Nodes are
 * filled only through the package-private add methods, and ResourceTree links them into its parent
 * and child maps.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceTreeNode
{
	private final FolderName mFolder;
	private final Map<String, FolderInfo> mSubFolderMap = new HashMap<>();
	/**
	 * Subfolders in the order they were added, for iteration. mSubFolderMap holds the same entries
	 * keyed by last path element; a repeated name replaces the map entry but not the list entry.
	 */
	private final List<FolderInfo> mSubFolders = new ArrayList<>();
	private final Map<String, ResourceInfo> mResources = new HashMap<>();


	public ResourceTreeNode(FolderName folder)
	{
		mFolder = folder;
	}

	public FolderName getFolder()
	{
		return mFolder;
	}

	public ResourceInfo getResourceInfo(String name)
	{
		return mResources.get(name);
	}


	public Iterator<FolderInfo> getSubfolderIterator()
	{
		return mSubFolders.iterator();
	}

	
	public Iterable<FolderInfo> getSubfolders()
	{
		return mSubFolders;
	}

	
	public Iterable<ResourceInfo> getResources()
	{
		return mResources.values();
	}

	
	void add(FolderInfo folder)
	{
		mSubFolders.add(folder);
		mSubFolderMap.put(folder.getFolderName().getLastPathElement(), folder);
	}


	void add(ResourceInfo resource)
	{
		// Keyed by the resource's plain name, so a second resource with the same name replaces the
		// first.
		mResources.put(resource.getName().getName(), resource);
	}

	
	public FolderInfo getSubfolder(String name)
	{
		return mSubFolderMap.get(name);
	}

	
	public boolean isEmpty()
    {
        // True when neither resources nor subfolders were added.
        return mResources.isEmpty() && mSubFolders.isEmpty();
    }
}
