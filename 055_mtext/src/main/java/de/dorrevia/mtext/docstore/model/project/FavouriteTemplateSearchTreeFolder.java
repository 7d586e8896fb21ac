/*
 * Builds a flat folder of favourite resources that match the parent's resource type, for display
 * in a search tree, with no subfolders. The constructor calls refresh(), which turns each matching
 * favourite into a resource through the factory and keeps it only if it exists and its user roles
 * pass the factory check. Favourites that fail these checks are removed from the shared favourites
 * object. Every child and resource accessor reads through getResources(), which applies the
 * optional quick filter and caches the filtered list until refresh() or setQuickSearchFilter()
 * resets it.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.prefs.FavouriteResource;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>
 * Filters the current list of favourites to present a resource list.
 */
public class FavouriteTemplateSearchTreeFolder implements SearchTreeFolderBase {
	private final String mFolderName;
	private final SearchTreeFolderBase mParent;
	private final List<IResourceInfo> mResources;
	private final FavouriteResources mFavourites;
	private final SearchTreeFactoryBase mResourceFactory;
	/**
	 * Cache of mResources filtered by mQuickFilter; null means it must be rebuilt on the next
	 * getResources() call.
	 */
	private List<IResourceInfo> mQuickFilterList;
	private QuickFilter mQuickFilter;

	public FavouriteTemplateSearchTreeFolder(String folderName,
			SearchTreeFolderBase parent, FavouriteResources favourites,
			SearchTreeFactoryBase resourceFactory) {
		mFolderName = folderName;
		mParent = parent;
		mResources = new ArrayList<IResourceInfo>();
		mFavourites = favourites;
		mResourceFactory = resourceFactory;
		// refresh() reads mParent.getResourceType() here, so the parent must be non-null and able
		// to answer when this folder is constructed.
		refresh();
	}

	@Override
	public Object _getParent() {
		return mParent;
	}

	@Override
	public void refresh() {
		ResourceType resourceType = mParent.getResourceType();
		mResources.clear();
		mQuickFilterList=null;
		// Rejected favourites are collected first and removed only after the loop over mFavourites
		// has finished. The list is created on first use, so nothing is allocated when every
		// favourite is kept.
		ArrayList<FavouriteResource> toRemove = null;
		for (FavouriteResource fav : mFavourites) {
			// ALL_TEMPLATES accepts a favourite of any type; any other parent type accepts only
			// favourites of exactly that type.
			if (resourceType == ResourceType.ALL_TEMPLATES
					|| resourceType == fav.getType()) {
				DocumentName name = fav.getName();
				boolean added = false;
				// A RuntimeException while creating or checking the resource only hides that
				// favourite for this refresh; it is kept in the favourites.
				try {
					ResourceBase template = mResourceFactory
							.createResource(null, name.getFullName());
					// Any Existence value other than NOT_FOUND counts as present.
					if (template.exists() != ResourceBase.Existence.NOT_FOUND) {
						List<String> roles = template.getUserRoles();
						if (mResourceFactory.validateUserRoles(roles)) {
							mResources.add(template);
							added = true;
						}
					}
				} catch (RuntimeException e) {
					continue;
				}
				// A favourite that does not exist or fails the role check is removed from the
				// favourites, not only hidden from this list.
				if (!added) {
					if (toRemove == null)
						toRemove = new ArrayList<FavouriteResource>();
					toRemove.add(fav);
				}
			}
		}
		if (toRemove != null) {
			for (FavouriteResource res : toRemove)
				mFavourites.remove(res);
		}
	}

	@Override
	public Object getChild(int index) throws IOException {
		return getResources().get(index);
	}

	@Override
	public ListIterator getSubFolderIterator() throws IOException {
		return Collections.EMPTY_LIST.listIterator();
	}

	@Override
	public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException {
		return Collections.EMPTY_LIST;
	}

	@Override
	public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException {
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public boolean hasSubFolders() throws IOException {
		return false;
	}

	@Override
	public boolean hasResources() throws IOException {
		return !getResources().isEmpty();
	}

	@Override
	public SearchTreeFolderBase getSubFolder(int index) throws IOException {
		// This folder never has subfolders, so every index is out of range.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public SearchTreeFolderBase getSubFolder(String name) throws IOException {
		return null;
	}

	@Override
	public ListIterator<IResourceInfo> getResourceIterator()
			throws IOException {
		return getResources().listIterator();
	}

	@Override
	public List<IResourceInfo> getResourcesAsList() throws IOException {
		// Callers get a read-only view of either the full list or the cached filtered list.
		return Collections.unmodifiableList(getResources());
	}

	@Override
	public ResourceType getResourceType() {
		return mParent.getResourceType();
	}

	@Override
	public int getChildIndex(Object child) throws IOException {
		return getResources().indexOf(child);
	}

	@Override
	public Iterator<Object> getChildren() throws IOException {
		// A raw cast widens the IResourceInfo iterator to the Iterator<Object> that the interface
		// requires.
		return (Iterator)getResources().iterator();
	}

	@Override
	public boolean hasChildren() throws IOException {
		return !getResources().isEmpty();
	}

	@Override
	public int getChildrenCount() throws IOException {
		return getResources().size();
	}

	@Override
	public String getName() {
		return mFolderName;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ListFilter getQuery() throws IOException {
		return null;
	}

	@Override
	public void setQuickSearchFilter(String filter) {
		// A null or empty filter turns quick filtering off. Clearing the cache makes the next read
		// rebuild the list under the new filter.
		mQuickFilter = filter == null || filter.isEmpty() ? null : new QuickFilter(filter);
		mQuickFilterList=null;
	}

	@Override
	public boolean hasManualSubfolders() throws IOException {
		return false;
	}

	public boolean isEmpty() {
		return getResources().isEmpty();
	}

	@Override
	public SearchTreeFactoryBase getFactory() {
		return mParent.getFactory();
	}
	
	/**
	 * Without a filter this returns mResources itself. With a filter it builds mQuickFilterList
	 * once from mResources and reuses it until the cache is cleared.
	 */
	private List<IResourceInfo> getResources() {
		if (mQuickFilter==null)
			return mResources;
		
		if (mQuickFilterList==null) {
			mQuickFilterList = new ArrayList<IResourceInfo>();
			for (IResourceInfo res : mResources) {
				if (mQuickFilter.accept(res))
					mQuickFilterList.add(res);
			}
		}
		return mQuickFilterList;
	}
}
