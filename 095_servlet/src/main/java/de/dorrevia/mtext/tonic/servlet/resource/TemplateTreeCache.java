/*
 * Caches template folder listings and template metadata for a resource provider. Both caches are
 * discarded whenever a caller passes a resource state string that differs from the last one seen.
 * `getFolder` walks a freshly built `TemplateSearchTreeRootImpl` down a slash- or
 * backslash-separated path, turns the target folder's subfolders and resources into a
 * `SearchTreeNode`, caches it under locale, sorted roles and path, and returns it wrapped in a
 * `SearchTreeNodeFilter` for paging and ordering. `getTemplateMetadata` caches metadata per
 * document name. Each map has its own monitor, and loading on a miss happens outside the lock, so
 * concurrent misses may load the same entry twice, with the last put kept.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.client.impl.server.TemplateSearchTreeRootImpl;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TemplateTreeCache 
{
	/**
	 * The state the cached entries belong to, read and written under `mCache`'s monitor. It starts
	 * as null, so the first call always records its state.
	 */
	private String mCacheState;
	private final HashMap<CacheKey, SearchTreeNode> mCache = new HashMap<>(); 

	/**
	 * Keyed by document name alone, so `includeEmptyValues` from the call that filled an entry
	 * decides what later callers get until the state changes.
	 */
	private final HashMap<DocumentName, MultiProperties> mMetadataCache = new HashMap<>();
	
	private void checkCacheState(String resourceState)
	{
		boolean modified = false;
		synchronized (mCache) 
		{
			// delete cache, if changed
			if (!resourceState.equals(mCacheState)) 
			{
				modified = true;
				mCacheState = resourceState;
				mCache.clear();
			}
		}
		
		// The metadata map is cleared after the `mCache` lock is released, so the two monitors are
		// never held together.
		if (modified)
		{
			synchronized(mMetadataCache)
			{
				mMetadataCache.clear();
			}
		}
	}
	
	/**
	 * Only locale, roles and path form the cache key; from, count, orderBy and asc are applied by
	 * the filter on every return, so one cached listing serves all pages. Any asc other than
	 * "true", ignoring case, parses as false.
	 */
	public SearchTreeNode getFolder(String resourceState, Locale locale, String[] userRoles
		, String path, int from, int count, String orderBy, String asc, IResourceProvider provider) 
		throws IOException
	{
		checkCacheState(resourceState);
		// The key sorts a copy of the roles, so {"b","a"} and {"a","b"} share one entry.
		final CacheKey cacheKey = new CacheKey(locale, userRoles, path); 
		SearchTreeNode result;
		synchronized (mCache) 
		{
			result = mCache.get(cacheKey);
		}
		
		if (result != null) 
		{
			// from cache
			return new SearchTreeNodeFilter(result, from, count, orderBy, Boolean.parseBoolean(asc), locale);
		}
		
		// not in cache
		final TemplateSearchTreeRootImpl root = getRoot(cacheKey, provider);
		
		final StringBuilder resultPath = new StringBuilder();
		final SearchTreeFolderBase current = getFolderSeachTree(root, path, resultPath);
		if (current == null) 
		{
			// A missing folder is not cached, so each request for it rebuilds the root and walks
			// again.
			return null; // no folder found
		}
		List<SearchTreeFolderBase> folderList = current.getSubFoldersAsList();
		List<IResourceInfo> resourceList = current.getResourcesAsList();
		
		ArrayList<SearchTreeFolderInfo> subfolders = new ArrayList<SearchTreeFolderInfo>();
		for(var node : folderList) 
		{
			subfolders.add(new SearchTreeFolderInfo(node.getName(), node.getDescription(), node.hasSubFolders(), node.hasResources()));
		}
		ArrayList<SearchTreeResourceInfo> resources = new ArrayList<SearchTreeResourceInfo>();
		for(int i=0; i<resourceList.size(); i++) 
		{
			var node = resourceList.get(i);
			if (node instanceof IDocumentTemplate) 
			{
				resources.add(new SearchTreeResourceInfo(node.getPath(), node.getResourceName(), node.getTitle(), node.getDescription()));
			}
			else 
			{
				resources.add(new SearchTreeResourceInfo(node.getPath(), node.getResourceName(), node.getTitle(), node.getDescription()));
			}
		}
		// The total counts all subfolders plus all resources of the folder, independent of the
		// paging applied later.
		result = new SearchTreeNode(resultPath.toString(), subfolders, resources, folderList.size() + resourceList.size());
		
		synchronized (mCache) 
		{
			mCache.put(cacheKey, result);
		}
		
		return new SearchTreeNodeFilter(result, from, count, orderBy, Boolean.parseBoolean(asc)
			, locale);
	}

	public MultiProperties getTemplateMetadata(String resourceState, String folderPath, String name,
			IResourceProvider provider, boolean includeEmptyValues)
			throws ProviderException, IOException 
	{
		checkCacheState(resourceState);
		final FolderName folder = FolderName.fromPath(folderPath);
		final DocumentName documentName = new DocumentName(folder, name);
		synchronized(mMetadataCache)
		{
			final MultiProperties result = mMetadataCache.get(documentName);
			if (result != null)
				return result;
		}
		// Loaded without holding the lock, so a slow provider does not block readers of other
		// entries.
		final MultiProperties result = readMetadata(documentName, provider, includeEmptyValues);
		synchronized(mMetadataCache)
		{
			mMetadataCache.put(documentName, result);
		}
		return result;
	}

	private MultiProperties readMetadata(DocumentName documentName, IResourceProvider resourceProvider,
			boolean includeEmptyValues) throws ProviderException, IOException 
	{
		final MultiProperties metadata = new MultiProperties();
		
		final MetadataNodeInstance node = ResourceMetadataProvider.loadResourceMetadata(documentName,
				ResourceType.TONIC_TEMPLATE, resourceProvider);
		ResourceMetadataImpl.readMetadata("", node, metadata, includeEmptyValues);
		return metadata;
	}

	private TemplateSearchTreeRootImpl getRoot(CacheKey cacheKey, IResourceProvider provider) 
	{
		return new TemplateSearchTreeRootImpl(provider, cacheKey.mUserRoles, cacheKey.mLocale, DocumentType.TONIC);
	}

	/**
	 * Splits the path on '/' or '\\' and skips empty segments, so "/a//b/" visits "a" then "b".
	 * Each segment passes through `decodeSlashes` before lookup. The walk holds the root's monitor
	 * and returns null as soon as a segment is missing; an empty path returns the root itself.
	 */
	private SearchTreeFolderBase getFolderSeachTree(SearchTreeFolderBase root
			, String path, StringBuilder resultPath) throws IOException
	{
		SearchTreeFolderBase current = root;
		synchronized(root) 
		{
			int prev = 0;
			for(int i=0; i < path.length(); i++) 
			{
				char c = path.charAt(i);
				if (c == '\\' || c == '/') 
				{
					if (i > prev) 
					{
						current = appendNode(resultPath, current,
							ModelSearchTreeBuilder.decodeSlashes(path.substring(prev, i)));
						if (current == null) 
							return null;
					}
					prev = i+1;
				}
			}
			// The segment after the last separator; its lookup result, possibly null, is returned
			// as is.
			if (prev < path.length()) 
			{
				current = appendNode(resultPath, current, ModelSearchTreeBuilder.decodeSlashes(path.substring(prev)));
			}
			return current;
		}
	}

	/**
	 * Appends a backslash and the name even when the subfolder is missing, for example "a/b"
	 * yields "\a\b". The caller discards the path when the result is null.
	 */
	private SearchTreeFolderBase appendNode(StringBuilder resultPath, SearchTreeFolderBase current
			, String nodeName) throws IOException 
	{
		current = current.getSubFolder(nodeName);
		if (resultPath != null) 
		{
			resultPath.append("\\");
			resultPath.append(nodeName);
		}
		return current;
	}

	private static class CacheKey
	{
		private final Locale mLocale;
		private final String[] mUserRoles;
		private final String mPath;
		
		CacheKey(Locale locale, String[] userRoles, String path)
		{
			mLocale = locale;
			// Sorting a copy keeps the caller's array order unchanged.
			final String[] sortedUserRoles = Arrays.copyOf(userRoles, userRoles.length);
			Arrays.sort(sortedUserRoles);
			mUserRoles = sortedUserRoles;
			mPath = path;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mLocale == null) ? 0 : mLocale.hashCode());
			result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
			// The hash covers the sorted roles, consistent with `Arrays.equals` in `equals`, so
			// role order never splits entries.
			result = prime * result + Arrays.hashCode(mUserRoles);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			if (mLocale == null)
			{
				if (other.mLocale != null)
					return false;
			}
			else if (!mLocale.equals(other.mLocale))
				return false;
			if (mPath == null)
			{
				if (other.mPath != null)
					return false;
			}
			else if (!mPath.equals(other.mPath))
				return false;
			if (!Arrays.equals(mUserRoles, other.mUserRoles))
				return false;
			return true;
		}
	}
}
