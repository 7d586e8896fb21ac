/*
 * Presents folders from several projects as one tree node, so that a multi-project selection shows
 * a single combined folder tree. Folders of the originals that share a name are combined into
 * further merged nodes through the factory, and a name found only once is adopted as a direct
 * child. Subfolders, resources and the query are built lazily on first access and cached until
 * refresh() clears them. Resources are copied from originals that are
 * AbstractSearchTreeFolderBase, and every original's query is folded into one
 * VirtualTreeListFilter that is then run into the same list. A quick-search text narrows the
 * visible subfolders and resources and is passed down to the children, which are numbered
 * subfolders first and then resources.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.OrListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.FilteredListIterator;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Diese Klasse repräsentiert einen Knoten, der mehrere Ordner eines Ordnerbaumes
 * in sich vereinigt. Wenn mehrere Projekte ausgewählt werden, wird der Ordnerbaum zusammengesetzt.
 */
public class SearchTreeMergedFolderBase extends AbstractSearchTreeFolder implements SearchTreeFolderBase
{
	/**
	 * Shared filter built with no search text; it is used whenever no quick search is active, so
	 * mQuickFilter is never null.
	 */
	private static final QuickFilter EMPTY_QUICK_FILTER = new QuickFilter(null);

	/**
	 * The project folders combined by this node, held as passed; getResourceType reads element 0,
	 * so the array must not be empty.
	 */
	private final SearchTreeFolderBase mOriginals[];
	/**
	 * Merged direct children sorted by name; null means not built yet, and checkFolderListLoaded
	 * rebuilds it on the next access.
	 */
	private ArrayList<SearchTreeFolderBase> mSubfolders;
	/**
	 * Replaced by setQuickSearchFilter, and handed to each child when the subfolder list is built.
	 */
	private QuickFilter mQuickFilter = EMPTY_QUICK_FILTER;
	/**
	 * Quick-filter result for the resources, kept until setQuickSearchFilter or refresh clears it.
	 */
	private List<IResourceInfo> mQuickSearchResources;

	/**
	 * The parent is stored as given; for nested merged nodes it is the merged folder whose
	 * addResultNodes created them.
	 */
	public SearchTreeMergedFolderBase(String name, SearchTreeFactoryBase factory,
									  Object parent, SearchTreeFolderBase[] originals, String[] roles)
	{
		super(factory, name, roles);
		mOriginals = originals;

		// Erste nicht-leere Beschreibung der Originalordner in diesen Knoten übernehmen
		// (für den Fall, dass Ordner mehrerer Projekte gemergt werden)
		for (SearchTreeFolderBase o : originals)
		{
			// If every original has a null or empty description, the inherited description is left
			// unchanged.
			String description = o.getDescription();
			if (description != null && !description.isEmpty())
			{
				this.setDescription(description);
				break;
			}
		}

		mParent = parent;
	}

	public Object _getParent()
	{
		return mParent;
	}

	protected SearchTreeFolderBase[] getOriginals()
	{
		return mOriginals;
	}

	public void refresh()
	{
		// Makes the merged subfolder list, resources and query rebuild from the originals on next
		// access.
		mSubfolders = null;
		mQuery = null;
		mQuickSearchResources = null;
		_setResources(null);
		// The originals are refreshed as well, because the rebuild reads their subfolder lists and
		// resources.
		for (int i = 0; i < mOriginals.length; i++)
		{
			mOriginals[i].refresh();
		}
	}

	/**
	 * Indexes cover visible subfolders first and then visible resources: with 3 subfolders, index
	 * 4 returns resource 1. An index past both lists throws from List.get.
	 */
	public Object getChild(int index) throws IOException
	{
		List<SearchTreeFolderBase> folders = getSubFoldersAsList();
		if (index < folders.size())
		{
			return folders.get(index);
		}
		index -= folders.size();
		List<IResourceInfo> resources = getResourcesAsList();
		return resources.get(index);
	}

	/**
	 * Liefert einen Iterator über alle direkten Unterordner zurück.
	 *
	 * @return Folder-Iterator
	 * @throws IOException Fehler ist aufgetreten
	 */
	public ListIterator getSubFolderIterator() throws IOException
	{
		return getSubFoldersAsList().listIterator();
	}

	public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException
	{
		return getSubFoldersAsList(true);
	}

	/**
	 * The cached list is returned read-only only when no quick search is active and empty folders
	 * are kept. In every other case a new list is built on each call, and emptiness is checked
	 * even with filterEmpty false while a quick search is active.
	 */
	public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty)
			throws IOException
	{
		checkFolderListLoaded();
		if (mQuickFilter.getQuickSearchFilter() == null && !filterEmpty)
		{
			return Collections.unmodifiableList(mSubfolders);
		}
		// Filtere leere Ordner
		ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
		for (SearchTreeFolderBase folder : mSubfolders)
		{
			// Emptiness is checked here on each call, which may query the docstore; this is the
			// deferred empty check that checkFolderListLoaded leaves for later.
			boolean hasChildren = folder instanceof AbstractSearchTreeFolder
					? folder.hasResources()
					|| ((AbstractSearchTreeFolder) folder).hasNonEmptySubFolders()
					: folder.hasChildren();
			if (hasChildren)
			{
				result.add(folder);
			}
		}
		return result;
	}

	/**
	 * Builds mSubfolders once by collecting all originals' subfolders unfiltered, sorting them by
	 * name and grouping equal names. For example, sorted names A, A, B give one merged node for
	 * the two A folders, and B is adopted as it is.
	 */
	private void checkFolderListLoaded() throws IOException
	{
		if (mSubfolders == null)
		{
			// Set before the originals are read; the catch resets it to null so that a failed load
			// is retried on the next call instead of leaving a partial list cached.
			mSubfolders = new ArrayList<SearchTreeFolderBase>();

			// Ordner aus allen Projekten in ein Array aufnehmen...
			ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
			try
			{
				for (int i = 0; i < mOriginals.length; i++)
				{
					// wichtig: check auf leere Ordner wird erst
					// ganz am Ende durchgeführt - sonst werden viele
					// längere Abfragen an den docstore ausgeführt !
					result.addAll(mOriginals[i].getSubFoldersAsList(false));
				}
			}
			catch (IOException e)
			{
				mSubfolders = null;
				throw e;
			}

			// Sorting puts same-named folders next to each other, which the grouping loop below
			// relies on.
			Collections.sort(result, new Comparator()
			{
				// The collator is created for the default locale when the sort starts, so the
				// order follows that locale's rules.
				final Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(Object o1, Object o2)
				{
					SearchTreeFolderBase f1 = (SearchTreeFolderBase) o1;
					SearchTreeFolderBase f2 = (SearchTreeFolderBase) o2;
					String name1 = f1.getName();
					String name2 = f2.getName();
					return collator.compare(name1, name2);
				}
			});

			// Ordner, die gleichlautend sind, durch mergen in diesen Knoten einfügen
			String last = result.size() > 0 ? result.get(0).getName() : null;
			int lastIdx = 0;
			// Each time the name changes, the run from lastIdx up to i is flushed, and the last
			// run is flushed after the loop. An empty result leaves last null and adds nothing,
			// and a single folder skips the loop and is added by the final flush.
			for (int i = 1; i < result.size(); i++)
			{
				String name = result.get(i).getName();
				if (!name.equals(last))
				{
					addResultNodes(result, lastIdx, i);
					lastIdx = i;
					last = name;
				}
			}
			if (last != null)
			{
				addResultNodes(result, lastIdx, result.size());
			}
		}
		// Leere Ordner werden nicht angezeigt - ABER
		// der check auf leere Ordner erfolgt lazy (erst beim
		// Anzeigen des aufklappbaren Ordners bzw. bei Abfrage der
		// Anzahl der Kindknoten)
	}

	// lastIdx inkl, i exkl.
	private void addResultNodes(ArrayList<SearchTreeFolderBase> result, int lastIdx, int i)
	{
		// A run of one folder is reparented to this node and used directly. A longer run becomes a
		// new merged folder from the factory, with its originals kept in sorted order. Both kinds
		// get the current quick-search text so that they filter like this node.
		if (lastIdx == i - 1)
		{
			SearchTreeFolderBase node = result.get(lastIdx);
			((AbstractSearchTreeFolderBase) node).setParent(this);
			node.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());
			mSubfolders.add(node);
		}
		else
		{
			SearchTreeFolderBase[] originals = new SearchTreeFolderBase[i - lastIdx];
			for (int j = lastIdx; j < i; j++)
			{
				originals[j - lastIdx] = result.get(j);
			}
			SearchTreeFolderBase merged
					= mFactory.createMergedFolder(originals[0].getName(), this, originals);

			merged.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());
			mSubfolders.add(merged);
		}
	}

	/**
	 * True as soon as any original reports manual subfolders; the check stops at the first such
	 * original.
	 */
	public boolean hasManualSubfolders()
			throws IOException
	{
		for (int i = 0; i < mOriginals.length; i++)
		{
			if (mOriginals[i].hasManualSubfolders())
				return true;
		}
		return false;
	}

	/**
	 * Searches depth-first through the unfiltered merged children and stops at the first child
	 * that has resources or a non-empty subtree. Each child is cast to AbstractSearchTreeFolder.
	 */
	public boolean hasNonEmptySubFolders() throws IOException
	{
		checkFolderListLoaded();
		for (SearchTreeFolderBase subfolder : mSubfolders)
		{
			AbstractSearchTreeFolder folder
					= (AbstractSearchTreeFolder) subfolder;
			if (folder.hasResources() || folder.hasNonEmptySubFolders())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a quick search any merged child counts, even an empty one; with a quick search only
	 * a child that has children under its own filter counts.
	 */
	public boolean hasSubFolders() throws IOException
	{
		checkFolderListLoaded();
		if (mQuickFilter.getQuickSearchFilter() == null)
		{
			return !mSubfolders.isEmpty();
		}
		for (SearchTreeFolderBase folder : mSubfolders)
		{
			if (folder.hasChildren())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Liefert einen bestimmten Unterordner dieses Ordners
	 *
	 * @param idx Index
	 * @return Unterordner
	 * @throws IOException Fehler ist aufgetreten
	 */
	public SearchTreeFolderBase getSubFolder(int idx) throws IOException
	{
		return getSubFoldersAsList().get(idx);
	}

	/**
	 * Liefert einen bestimmten Unterordner dieses Ordners
	 *
	 * @param name Name
	 * @return Unterordner
	 * @throws IOException Fehler ist aufgetreten
	 */
	public SearchTreeFolderBase getSubFolder(String name) throws IOException
	{
		// Only visible subfolders are searched, so a folder that is empty or hidden by the quick
		// search gives null.
		List<SearchTreeFolderBase> list = getSubFoldersAsList();
		for (SearchTreeFolderBase folder : list)
		{
			if (name.equals(folder.getName()))
				return folder;
		}
		return null;
	}

	/**
	 * Iterates the full loaded list and hands mQuickFilter to FilteredListIterator, instead of
	 * using the mQuickSearchResources cache.
	 */
	public ListIterator<IResourceInfo> getResourceIterator() throws IOException
	{
		checkResourceListLoaded();
		if (!isResourceListLoaded())
		{
			return Collections.EMPTY_LIST.listIterator();
		}
		return new FilteredListIterator(_getResources().listIterator(), mQuickFilter);
	}

	/**
	 * The order of steps matters: the empty list is set first because loadQuery appends the
	 * originals' resources to it, and the same list is then passed as the result list when the
	 * merged query is run with a null project.
	 */
	private void checkResourceListLoaded() throws IOException
	{
		if (!isResourceListLoaded())
		{
			ArrayList<IResourceInfo> resources = createResourceList();
			_setResources(resources);
			loadQuery();
			if (mQuery != null)
			{
				executeQueryResources(
						null,
						getResourceType(),
						mQuery,
						resources);
			}
		}
	}

	/**
	 * Resets mQuery and rebuilds it from the originals; it stays null when no original returns a
	 * query.
	 */
	private void loadQuery() throws IOException
	{
		// Querys in allen mOriginals kombinieren
		mQuery = null;
		for (int i = 0; i < mOriginals.length; i++)
		{
			SearchTreeFolderBase original = mOriginals[i];

			if (original instanceof AbstractSearchTreeFolderBase)
			{
				// Documents an diesen Knoten übertragen, wg. Anzahl
				// der enthaltenen Resourcen
				AbstractSearchTreeFolderBase folder
						= (AbstractSearchTreeFolderBase) original;
				// Called so that the original's list is loaded before it is copied.
				folder.checkResourceListLoaded(false);
				_getResources().addAll(folder._getResources());
			}

			// The cast holds because mergeQuery returns either null or a VirtualTreeListFilter.
			mQuery = mergeQuery((VirtualTreeListFilter) mQuery, original.getQuery());
		}
	}

	/**
	 * A null query leaves the merge unchanged. A VirtualTreeListFilter adds its custom filter to
	 * the OR, switches inherit on if it is set, and adds only facets not already present, with
	 * null where no value is given: facets [a, b] with values [x] add a=x and b=null. Any other
	 * filter is added to the OR as a whole.
	 */
	private VirtualTreeListFilter mergeQuery(VirtualTreeListFilter mergedQuery,
											 ListFilter query)
	{
		if (query == null)
		{
			return mergedQuery;
		}

		if (mergedQuery == null)
		{
			mergedQuery = new VirtualTreeListFilter();
		}

		if (query instanceof VirtualTreeListFilter)
		{
			VirtualTreeListFilter other = (VirtualTreeListFilter) query;
			addFilterToMergedQuery(mergedQuery, other.getCustomFilter());
			if (other.isInherit())
			{
				mergedQuery.setInherit(true);
			}

			String[] facets = other.getFacets();
			String[] facetValues = other.getFacetValues();
			for (int i = 0; i < facets.length; i++)
			{
				if (!mergedQuery.containsFacet(facets[i]))
				{
					mergedQuery.addFacet(facets[i],
							facetValues.length > i ? facetValues[i] : null);
				}
			}
		}
		else
		{
			addFilterToMergedQuery(mergedQuery, query);
		}
		return mergedQuery;
	}

	/**
	 * Null or empty filters add nothing. The first accepted filter creates an empty OrListFilter
	 * as the custom filter, and this filter and every later one are added to it through
	 * CombinedListFilter.
	 */
	private void addFilterToMergedQuery(VirtualTreeListFilter mergedQuery, ListFilter filter)
	{
		if (filter == null || filter.isEmpty())
		{
			return;
		}
		if (mergedQuery.getCustomFilter() == null)
		{
			mergedQuery.setCustomFilter(new OrListFilter(new ListFilter[0]));
		}
		((CombinedListFilter) mergedQuery.getCustomFilter()).add(filter);
	}

	/**
	 * Lets subclasses supply the list that checkResourceListLoaded fills.
	 */
	protected ArrayList<IResourceInfo> createResourceList()
	{
		return new ArrayList<IResourceInfo>();
	}

	/**
	 * With a quick search active, the accepted resources are collected once into
	 * mQuickSearchResources and reused until setQuickSearchFilter or refresh clears them. Without
	 * one, the loaded list is returned read-only.
	 */
	public List<IResourceInfo> getResourcesAsList() throws IOException
	{
		checkResourceListLoaded();

		if (isResourceListLoaded())
		{
			if (mQuickFilter.getQuickSearchFilter() == null)
			{
				return Collections.unmodifiableList(_getResources());
			}
			if (mQuickSearchResources == null)
			{
				mQuickSearchResources = new ArrayList<IResourceInfo>();
				for (IResourceInfo resource : _getResources())
				{
					if (mQuickFilter.accept(resource))
					{
						mQuickSearchResources.add(resource);
					}
				}
			}
			return Collections.unmodifiableList(mQuickSearchResources);
		}
		else
		{
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * With a quick search active, scans until it finds the first accepted resource, without
	 * filling the cache. When none is found it stores an empty mQuickSearchResources, so later
	 * calls return false without scanning again.
	 */
	public boolean hasResources() throws IOException
	{
		checkResourceListLoaded();

		if (isResourceListLoaded())
		{
			if (mQuickFilter.getQuickSearchFilter() == null)
			{
				return !_getResources().isEmpty();
			}
			if (mQuickSearchResources == null)
			{
				for (IResourceInfo resource : _getResources())
				{
					if (mQuickFilter.accept(resource))
					{
						return true;
					}
				}
				mQuickSearchResources = new ArrayList<IResourceInfo>();
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses the first original's type only.
	 */
	public ResourceType getResourceType()
	{
		return mOriginals[0].getResourceType();
	}

	/**
	 * @param child child node
	 * @return index of child or -1 if child is not included
	 */
	public int getChildIndex(Object child) throws IOException
	{
		// Looks in the merged subfolders first, then in the merged resources, offset by the
		// subfolder count as getChild numbers them.
		List<SearchTreeFolderBase> folders = getSubFoldersAsList();
		int result = folders.indexOf(child);
		if (result > -1)
		{
			return result;
		}
		result = getResourcesAsList().indexOf(child);
		if (result > -1)
		{
			return folders.size() + result;
		}
		return -1;
	}

	public Iterator<Object> getChildren() throws IOException
	{
		// Kinder werden bei Anforderung einzeln nach-ladbar gemacht
		getSubFolderIterator();
		getResourceIterator();
		return new Iterator<Object>()
		{
			private Iterator mCurrentIterator;
			private boolean mResourceIterator;

			// Walks the subfolders first and switches to resources once they run out;
			// mResourceIterator stops the switch from happening twice. A failed load leaves the
			// iterator null, so the walk moves on to the resources or yields an empty iterator.
			private Iterator<Object> getCurrentIterator()
			{
				if (mCurrentIterator == null)
				{
					try
					{
						mCurrentIterator = getSubFolderIterator();
					}
					catch (IOException ignored)
					{
					}
				}
				if ((mCurrentIterator == null || !mCurrentIterator.hasNext()) && !mResourceIterator)
				{
					mResourceIterator = true;
					try
					{
						mCurrentIterator = getResourceIterator();
					}
					catch (IOException ignored)
					{
					}
				}
				return mCurrentIterator == null
						? Collections.EMPTY_LIST.iterator()
						: mCurrentIterator;
			}

			public boolean hasNext()
			{
				return getCurrentIterator().hasNext();
			}

			public Object next()
			{
				return getCurrentIterator().next();
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Counts the same visible subfolders and resources that getChild indexes, so the count matches
	 * its index range.
	 */
	public int getChildrenCount() throws IOException
	{
		int result = getSubFoldersAsList().size();
		result += getResourcesAsList().size();
		return result;
	}

	/**
	 * The resource list is loaded first because mQuery is only built during that load.
	 */
	public ListFilter getQuery() throws IOException
	{
		checkResourceListLoaded();
		return mQuery;
	}

	/**
	 * Liefert diesen Ordner als String (mit Namen)
	 *
	 * @return String-Darstellung (mit Namen)
	 */
	public String toString()
	{
		return getName();
	}

	/**
	 * A null text selects the shared empty filter. The cached filtered resources are cleared and
	 * the text is passed to children that are already loaded; children loaded later receive it in
	 * addResultNodes.
	 */
	@Override
	public void setQuickSearchFilter(String filter)
	{
		mQuickFilter = filter == null ? EMPTY_QUICK_FILTER : new QuickFilter(filter);
		mQuickSearchResources = null;
		if (mSubfolders != null)
		{
			for (SearchTreeFolderBase folder : mSubfolders)
			{
				folder.setQuickSearchFilter(filter);
			}
		}
	}
}
