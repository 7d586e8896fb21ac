/*
 * Adapts the base search tree folder to the public SearchTreeFolder API. Subfolders and resources
 * are wrapped in read-only list iterators, and an I/O failure while listing them is reported
 * through Debug and turned into an empty iterator instead of an exception. The folder also keeps
 * its own user filter: setting a different one refreshes the folder, and any call to setFilter
 * clears the quick search filter. Without its own filter, a folder takes the user-defined filter
 * of its parent, so filters are inherited down the tree.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.Collections;

/**
 * @see de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase
 */
public abstract class AbstractSearchTreeFolderImpl extends AbstractSearchTreeFolderBase implements
		SearchTreeFolder
{
	/**
	 * Filter set on this folder itself; null means getUserDefinedFilter asks the parent folder
	 * instead.
	 */
	private Filter mFilter;

	public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName,
			String[] roles)
	{
		super(factory, projectName, roles);
	}

	public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName,
			String name, String[] roles)
	{
		// Delegates with no sort order and no resource name.
		this(factory, projectName, name, null, null, roles);
	}
	
	public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase factory, String projectName,
			String name, String sortOrder, DocumentName resourceName, String[] roles)
	{
		super(factory, projectName, name, sortOrder, resourceName, roles);
	}

	public AbstractSearchTreeFolder getParent()
	{
		// The cast throws ClassCastException if the parent does not implement the public
		// AbstractSearchTreeFolder interface.
		return (AbstractSearchTreeFolder) _getParent();
	}

	public ReadOnlyListIterator<SearchTreeFolder> getSubFolders()
	{
		try
		{
			return new ReadOnlyListIteratorImpl<SearchTreeFolder>(getSubFolderIterator());
		}
		catch (IOException e)
		{
			Debug.reportException("Error getting the subfolders.", e);
			// Callers get an empty iterator on failure, so they cannot tell an error apart from a
			// folder without subfolders.
			return new ReadOnlyListIteratorImpl<SearchTreeFolder>(Collections.EMPTY_LIST.listIterator());
		}
	}

	public ReadOnlyListIterator getResources()
	{
		try
		{
			return new ReadOnlyListIteratorImpl(getResourceIterator());
		}
		catch (IOException e)
		{
			Debug.reportException("Error getting the resources.", e);
			return new ReadOnlyListIteratorImpl(Collections.EMPTY_LIST.listIterator());
		}
	}
	
	public void setFilter(Filter filter)
	{
		// This is an identity comparison: passing the same filter object again skips the refresh,
		// while an equal but distinct object still triggers one.
		if (filter != mFilter)
		{
			mFilter = filter;
			refresh();
		}
		// Delete the old quick search filter, so that the folder has no filter and quick filter set at the same time.
		setQuickSearchFilter(null);
	}

	public Filter getFilter()
	{
		return mFilter;
	}

	public ListFilter getUserDefinedFilter()
	{
		if (mFilter == null
				&& getParent() instanceof de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder)
		{
			// This is necessary because a folder can have a specific filter set, or
			// it uses the filter set by its ancestor.
			return ((de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder) getParent())
					.getUserDefinedFilter();
		}
		else
		{
			// This branch is reached both when a filter is set and when none is set but the parent
			// is not a docstore search tree folder, such as a null parent; in that case the null
			// mFilter is handed to the converter.
			return FilterConverter.convertFilter(mFilter, getResourceType());
		}
	}
}
