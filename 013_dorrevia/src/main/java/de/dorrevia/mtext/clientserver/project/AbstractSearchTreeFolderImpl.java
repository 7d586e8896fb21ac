/*
 * Base search tree folder for the client-side API. It wraps the docstore folder model: child
 * folders and resources come out as read-only iterators, and a folder can carry a user filter.
 * When an I/O error occurs while listing, it is reported and an empty iterator is returned instead
 * of an exception. A folder without a filter of its own takes its parent's user-defined filter
 * when the parent is a docstore search tree folder.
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

public abstract class AbstractSearchTreeFolderImpl extends AbstractSearchTreeFolderBase implements SearchTreeFolder
{
  private Filter mFilter;

  public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase searchTreeFactory, String project, String[] roles)
  {
    super(searchTreeFactory, project, roles);
  }

  public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase searchTreeFactory, String project, String name, String[] roles)
  {
    this(searchTreeFactory, project,  name, null, null, roles );
  }

  public AbstractSearchTreeFolderImpl(SearchTreeFactoryBase searchTreeFactory, String project, String name, String path, DocumentName fullName, String[] roles)
  {
    super(searchTreeFactory, project, name, path, fullName, roles );
  }

  /**
   * The cast relies on the parent produced by _getParent() being an AbstractSearchTreeFolder.
   */
  public AbstractSearchTreeFolder getParent()
  {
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
      Debug.reportException( "Error getting the subfolders.", e );
      // Returning an empty iterator means callers cannot tell a listing error from an empty
      // folder.
      return new ReadOnlyListIteratorImpl<SearchTreeFolder>(Collections.EMPTY_LIST.listIterator());
    }
  }

  public ReadOnlyListIterator getResources()
  {
    try
    {
      return new ReadOnlyListIteratorImpl<>(getResourceIterator());
    }
    catch (IOException e)
    {
      Debug.reportException( "Error getting the resources.", e );
      return new ReadOnlyListIteratorImpl<>(Collections.EMPTY_LIST.listIterator());
    }
  }

  /**
   * The folder is refreshed only when a different filter object is set; setting the same instance
   * again skips the refresh.
   */
  public void setFilter(Filter filter)
  {
    if( filter != mFilter )
    {
      mFilter = filter;
      refresh();
    }
    // The quick search filter is cleared on every call, even when the filter did not change.
    setQuickSearchFilter( null );
  }

  public Filter getFilter()
  {
    return mFilter;
  }

  /**
   * Without an own filter the parent's user defined filter is used.
   */
  public ListFilter getUserDefinedFilter()
  {
    // With no own filter and a parent that is not a docstore search tree folder, such as a root
    // with no parent, a null filter is passed to the converter.
    if( mFilter == null )
      if( getParent() instanceof de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder )
        return ((de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder)getParent()).getUserDefinedFilter();
    return FilterConverter.convertFilter( mFilter, getResourceType() );
  }

}
