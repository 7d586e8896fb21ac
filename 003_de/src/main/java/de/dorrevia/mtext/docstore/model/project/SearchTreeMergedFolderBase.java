/*
 * Presents several search-tree folders as one folder. Subfolders from all originals are collected,
 * sorted by name with a default-locale collator, and each run of equal names becomes one merged
 * folder built by the factory, while a folder whose name is unique is reparented to this one.
 * Resources are copied from the originals that are AbstractSearchTreeFolderBase, and their queries
 * are folded into one merged query that is passed with the same list to executeQueryResources.
 * Both lists are built on first access and cached until refresh. A quick-search filter narrows
 * what the list, count and test methods return and is pushed down into the subfolders; children
 * are numbered subfolders first, then resources.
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

public class SearchTreeMergedFolderBase extends AbstractSearchTreeFolder implements SearchTreeFolderBase
{
  /**
   * Shared filter without search text; a getQuickSearchFilter() of null throughout this class
   * means no quick search is active.
   */
  private static final QuickFilter EMPTY_QUICK_FILTER = new QuickFilter(null);

  /**
   * Stored as passed, not copied; getResourceType reads the first entry, so at least one original
   * is needed.
   */
  private final SearchTreeFolderBase[] mOriginals;
  /**
   * Null until checkFolderListLoaded builds it; refresh resets it to null to force a rebuild.
   */
  private ArrayList<SearchTreeFolderBase> mSubfolders;
  private QuickFilter mQuickFilter = EMPTY_QUICK_FILTER;
  /**
   * Resources accepted by the current quick filter, built on demand; reset when the filter changes
   * or on refresh.
   */
  private List<IResourceInfo> mQuickSearchResources;

  public SearchTreeMergedFolderBase(String name, SearchTreeFactoryBase factory, Object parent,
    SearchTreeFolderBase[] originals, String[] roles
  )
  {
    super(factory, name, roles);
    mOriginals = originals;

    // The first original with a non-empty description supplies it; if none has one, the
    // description is left as the superclass set it.
    for (SearchTreeFolderBase o : originals)
    {
      String description = o.getDescription();
      if (description != null && !description.isEmpty())
      {
        setDescription(description);
        break;
      }
    }

    mParent = parent;
  }

  @Override
  public Object _getParent()
  {
    return mParent;
  }

  public void refresh()
  {
		// Dropping the cached lists and query makes the next access rebuild and regroup the
		// subfolders, resources and query from the refreshed originals.
		mSubfolders = null;
		mQuery = null;
		mQuickSearchResources = null;
		_setResources(null);
    // The originals are refreshed as well so the lazy rebuild reads their current content.
    for (int i = 0; i < mOriginals.length; i++)
    {
      mOriginals[i].refresh();
    }
  }

  public Object getChild(int index) throws IOException
  {
    // Example: with 3 visible subfolders, index 2 is the last subfolder and index 4 is resource 1.
    List<SearchTreeFolderBase> folders = getSubFoldersAsList();

    if (index < folders.size())
    {
      return folders.get(index);
    }
    else
    {
      index -= folders.size();
      return getResourcesAsList().get(index);
    }
  }

	public ListIterator getSubFolderIterator() throws IOException
	{
		return getSubFoldersAsList().listIterator();
	}

	public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException
	{
    return getSubFoldersAsList(true);
  }

  @Override
  public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException
  {
    checkFolderListLoaded();

    // The full list is returned only with no quick search and empty folders wanted; otherwise a
    // new list keeps just folders with content.
    if (mQuickFilter.getQuickSearchFilter() == null && !filterEmpty)
    {
      return Collections.unmodifiableList(mSubfolders);
    }
    else
    {
      ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
      for (SearchTreeFolderBase folder : mSubfolders)
      {
        boolean hasChildren;
        // For an AbstractSearchTreeFolder, content means resources here or in some subfolder
        // below, so a chain of empty folders is dropped; other types answer through hasChildren.
        if (folder instanceof AbstractSearchTreeFolder)
        {
          hasChildren = folder.hasResources() ||
            ((AbstractSearchTreeFolder) folder).hasNonEmptySubFolders();
        }
        else
        {
          hasChildren = folder.hasChildren();
        }

        if (hasChildren)
        {
          result.add(folder);
        }
      }

      return result;
    }
  }

  private void checkFolderListLoaded() throws IOException
  {
    if (mSubfolders == null)
    {
      // Assigned before the originals are read because addResultNodes appends to this list; on
      // IOException it goes back to null so the next call retries.
      mSubfolders = new ArrayList<SearchTreeFolderBase>();

      ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
      try
      {
        for (int i = 0; i < mOriginals.length; i++)
        {
          // Originals are asked with filterEmpty false so empty folders still join their name
          // group.
          result.addAll(mOriginals[i].getSubFoldersAsList(false));
        }
      }
      catch (IOException e)
      {
        mSubfolders = null;
        throw e;
      }

      // Sorting puts folders with the same name next to each other, which the grouping loop below
      // relies on.
      Collections.sort(result,
        new Comparator()
        {
          final Collator collator = Collator.getInstance(Locale.getDefault());
          @Override
          public int compare(Object o1, Object o2)
          {
            SearchTreeFolderBase f1 = (SearchTreeFolderBase) o1;
            SearchTreeFolderBase f2 = (SearchTreeFolderBase) o2;

            String name1 = f1.getName();
            String name2 = f2.getName();
            return collator.compare(name1, name2);
          }
        }
      );

			// Groups use exact equals, not the collator. Example: names A, A, B flush run [0,2) as
			// one merged folder at i = 2, then the final call adds [2,3) as a lone folder.
			int lastIdx = 0;
			String last = result.size() > 0 ? result.get(0).getName() : null;
			for(int i = 1; i < result.size(); i++)
			{
				String name = result.get(i).getName();
				if (!name.equals(last))
				{
					addResultNodes(result, lastIdx, i);
					lastIdx = i;
					last = name;
				}
			}
			// last stays null only when there were no subfolders, in which case nothing is added.
			if (last != null)
			{
				addResultNodes(result, lastIdx, result.size());
			}
    }
  }

	private void addResultNodes(ArrayList<SearchTreeFolderBase> result, int lastIdx, int i)
	{
		// A run of length one is used directly; two or more folders become a merged folder named
		// after the first.
		if (lastIdx != i-1)
		{
      SearchTreeFolderBase[] originals = new SearchTreeFolderBase[i - lastIdx];
      for(int j = lastIdx; j < i; j++)
      {
        originals[j-lastIdx] = result.get(j);
      }
      SearchTreeFolderBase merged = mFactory.createMergedFolder(originals[0].getName(), this, originals);
      // Each node gets the current quick filter so new children match what this folder shows.
      merged.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());
      mSubfolders.add(merged);
		}
		else
		{
			SearchTreeFolderBase node = result.get(lastIdx);
			((AbstractSearchTreeFolderBase) node).setParent(this);
			node.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());
			mSubfolders.add(node);
		}
	}

	/**
	 * True as soon as any original reports manual subfolders.
	 */
	public boolean hasManualSubfolders() throws IOException
	{
		for (int i = 0; i < mOriginals.length; i++)
		{
			if (mOriginals[i].hasManualSubfolders())
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasNonEmptySubFolders() throws IOException
  {
    checkFolderListLoaded();

    for (SearchTreeFolderBase folder : mSubfolders)
    {
      // Every subfolder must be an AbstractSearchTreeFolder here; unlike getSubFoldersAsList, no
      // other type is handled.
      AbstractSearchTreeFolder f = (AbstractSearchTreeFolder) folder;
      if (f.hasResources() || f.hasNonEmptySubFolders())
      {
        return true;
      }
    }

    return false;
  }

  public boolean hasSubFolders() throws IOException
  {
    checkFolderListLoaded();

    // Without a quick search any subfolder counts, empty or not; with one, only subfolders that
    // have children count.
    if (mQuickFilter.getQuickSearchFilter() == null)
    {
      return !mSubfolders.isEmpty();
    }
    else
    {
      for (SearchTreeFolderBase folder : mSubfolders)
      {
       if (folder.hasChildren())
       {
         return true;
       }
      }
      return false;
    }
  }

  public SearchTreeFolderBase getSubFolder(int index) throws IOException
  {
    return getSubFoldersAsList().get(index);
  }

  public SearchTreeFolderBase getSubFolder(String name) throws IOException
  {
    // Searches the filtered list, so an empty subfolder is not found by name.
    List<SearchTreeFolderBase> list = getSubFoldersAsList();
    for (SearchTreeFolderBase folder : list)
    {
      if (name.equals(folder.getName()))
      {
        return folder;
      }
    }

    return null;
  }

	public ListIterator<IResourceInfo> getResourceIterator() throws IOException
	{
		checkResourceListLoaded();

    if (!isResourceListLoaded())
    {
      return Collections.EMPTY_LIST.listIterator();
    }
    else
    {
      // Iteration skips resources the quick filter rejects without building mQuickSearchResources.
      return new FilteredListIterator<IResourceInfo>(_getResources().listIterator(), mQuickFilter);
    }
	}

  private void checkResourceListLoaded() throws IOException
  {
    // The empty list is installed first because loadQuery appends the originals' resources to
    // _getResources(), and the merged query then runs against that same list.
    if (!isResourceListLoaded())
    {
      ArrayList<IResourceInfo> resources = createResourceList();
      _setResources(resources);

      loadQuery();
      if (mQuery != null)
      {
        executeQueryResources(null, getResourceType(), mQuery, resources);
      }
    }
  }

  private void loadQuery() throws IOException
  {
    // Starts from null so the merged query reflects only the current originals.
    mQuery = null;
    for (int i = 0; i < mOriginals.length; i++)
    {
      SearchTreeFolderBase original = mOriginals[i];
      if (original instanceof AbstractSearchTreeFolderBase)
      {
        AbstractSearchTreeFolderBase folder = (AbstractSearchTreeFolderBase) original;
        // The original's own resource list is loaded before its entries are copied into this one.
        folder.checkResourceListLoaded(false);
        _getResources().addAll(folder._getResources());
      }
      // The cast holds because mergeQuery only ever returns null or a VirtualTreeListFilter.
      mQuery = mergeQuery((VirtualTreeListFilter) mQuery, original.getQuery());
    }
  }

  /**
   * Null queries leave the accumulator unchanged. Custom filters are added to one OrListFilter,
   * inherit becomes true if any original has it, and a facet is kept from the first original that
   * names it. Example: {x=1} then {x=2, y=3} gives x=1, y=3.
   */
  private VirtualTreeListFilter mergeQuery(VirtualTreeListFilter mergedQuery, ListFilter query)
  {
    if (query == null)
    {
      return mergedQuery;
    }
    else
    {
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
        for (int index = 0; index < facets.length; index++)
        {
          if (!mergedQuery.containsFacet(facets[index]))
          {
            // facetValues may be shorter than facets; a missing value is added as null.
            mergedQuery.addFacet(facets[index],
              facetValues.length > index ? facetValues[index] : null
            );
          }
        }

        return mergedQuery;
      }
      else
      {
        addFilterToMergedQuery(mergedQuery, query);
        return mergedQuery;
      }
    }
  }

  private void addFilterToMergedQuery(VirtualTreeListFilter mergedQuery,
    ListFilter filter
  )
  {
    // Null or empty filters are not added to the combined filter.
    if (filter != null && !filter.isEmpty())
    {
      // The custom filter is created here as an OrListFilter, so the cast below finds a
      // CombinedListFilter.
      if (mergedQuery.getCustomFilter() == null)
      {
        mergedQuery.setCustomFilter(new OrListFilter());
      }

      ((CombinedListFilter) mergedQuery.getCustomFilter()).add(filter);
    }
  }

  /**
   * Subclasses may override this to supply the list used for the merged resources.
   */
  protected ArrayList<IResourceInfo> createResourceList()
  {
    return new ArrayList<IResourceInfo>();
  }

  public List<IResourceInfo> getResourcesAsList() throws IOException
	{
    checkResourceListLoaded();

    if (isResourceListLoaded())
    {
      if (mQuickFilter.getQuickSearchFilter() == null)
      {
        return Collections.unmodifiableList(_getResources());
      }
      else
      {
        // Built once per filter and reused until setQuickSearchFilter or refresh clears it.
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
    }
    else
    {
      return Collections.EMPTY_LIST;
    }
	}

  public boolean hasResources() throws IOException
  {
    checkResourceListLoaded();

    if (isResourceListLoaded())
    {
      if (mQuickFilter.getQuickSearchFilter() == null)
      {
        return !_getResources().isEmpty();
      }
      else
      {
        // Returns true on the first accepted resource without caching; if none is accepted, an
        // empty cache is stored so later calls answer false at once.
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
        return !mQuickSearchResources.isEmpty();
      }
    }
    else
    {
      return false;
    }
  }

	public ResourceType getResourceType()
	{
		// Taken from the first original only; the others are not consulted.
		return mOriginals[0].getResourceType();
	}

	public int getChildIndex(Object child) throws IOException
	{
		// Subfolders are looked up in the merged list. Anything else is looked up in the merged
		// resources and offset by this folder's subfolders, as getChild numbers them.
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
		// Both lists are loaded here so a load failure is thrown by getChildren, since the
		// iterator methods cannot throw IOException.
		getSubFolderIterator();
		getResourceIterator();

		return new Iterator<Object>() {
			private Iterator mCurrentIterator;
			private boolean mResourceIterator;

			@SuppressWarnings("unchecked")
      private Iterator<Object> getCurrentIterator()
			{
				// Starts on the subfolders; when they run out it switches once to the resources,
				// and mResourceIterator prevents switching again.
				if (mCurrentIterator == null)
				{
					try
          {
            mCurrentIterator = getSubFolderIterator();
          }
          catch (IOException e)
          {
            // ignore
          }
  			}

				if (!mCurrentIterator.hasNext() && !mResourceIterator)
				{
					mResourceIterator = true;
          try
          {
            mCurrentIterator = getResourceIterator();
          }
          catch (IOException e)
          {
            // ignore
          }
  			}

        // An IOException caught above leaves the field null, which is answered with an empty
        // iterator.
        return mCurrentIterator == null ? Collections.EMPTY_LIST.iterator() :
          mCurrentIterator;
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

	public int getChildrenCount() throws IOException
	{
		// Same numbering as getChild: visible subfolders, then filtered resources.
		int result = getSubFoldersAsList().size();
		result += getResourcesAsList().size();

		return result;
	}

  public ListFilter getQuery() throws IOException
  {
    // The merged query is built during resource loading, so the resources are loaded first.
    checkResourceListLoaded();

    return mQuery;
  }

  public String toString()
  {
    return getName();
  }

  public void setQuickSearchFilter(String filter)
  {
    // A null filter restores the shared empty filter. Subfolders already built get the new filter
    // now; those built later receive it in addResultNodes.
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

  /**
   * Returns the internal array itself.
   */
  protected SearchTreeFolderBase[] getOriginals()
  {
    return mOriginals;
  }
}
