/*
 * Wraps a root folder and can show a favourites folder in front of its children. When favourites
 * are visible, that folder is child and subfolder 0 and every root index is shifted by one;
 * otherwise calls go straight to the root. Resources, name, description, query, type and factory
 * always come from the root, and the quick-search filter is passed to both folders.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TemplateSearchTreeFolderWithFavourites implements SearchTreeFolderBase
{
  /**
   * Built in the constructor with this wrapper as its parent.
   */
  private final FavouriteTemplateSearchTreeFolder mFavourites;
  private final SearchTreeFolderBase mRoot;
  private final boolean mShowFavourites;

  public TemplateSearchTreeFolderWithFavourites(String favouriteFolderName,
    FavouriteResources favourites, SearchTreeFolderBase root, SearchTreeFactoryBase factory,
    boolean showFavourites
  )
  {
    mRoot = root;
    mFavourites = new FavouriteTemplateSearchTreeFolder(favouriteFolderName, this, favourites,
      factory);
    // Fixed for the object's lifetime; all visibility checks go through isFavouritesVisible, which
    // subclasses may override.
    mShowFavourites = showFavourites;
  }

  public Object _getParent()
  {
    return mRoot._getParent();
  }

  public void refresh()
  {
    mFavourites.refresh();
  }

  public Object getChild(int index) throws IOException
  {
    // Example: with favourites visible, index 0 is the favourites folder and index 3 is root child
    // 2.
    if (isFavouritesVisible())
    {
      if (index == 0)
      {
        return mFavourites;
      }
      else
      {
        index--;
      }
    }

    return mRoot.getChild(index);
  }

  protected boolean isFavouritesVisible()
  {
    return mShowFavourites;
  }

  public ListIterator getSubFolderIterator() throws IOException
  {
    if (!isFavouritesVisible())
    {
      return mRoot.getSubFolderIterator();
    }
    else
    {
      return getSubFoldersAsList().listIterator();
    }
  }

  public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException
  {
    if (!isFavouritesVisible())
    {
      return mRoot.getSubFoldersAsList();
    }
    else
    {
      return getSubFoldersAsList(true);
    }
  }

  public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException
  {
    if (!isFavouritesVisible())
    {
      return mRoot.getSubFoldersAsList(filterEmpty);
    }
    else
    {
      ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
      // The favourites folder is listed first even when it is empty, whatever filterEmpty says.
      result.add(mFavourites);
      result.addAll(mRoot.getSubFoldersAsList(filterEmpty));

      return result;
    }
  }

  public boolean hasSubFolders() throws IOException
  {
    // With favourites visible there is always at least one subfolder.
    if (!isFavouritesVisible() && !mRoot.hasSubFolders())
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public boolean hasResources() throws IOException
  {
    return mRoot.hasResources();
  }

  public SearchTreeFolderBase getSubFolder(int index) throws IOException
  {
    if (isFavouritesVisible())
    {
      if (index == 0)
      {
        return mFavourites;
      }
      else
      {
        index--;
      }
    }

    return mRoot.getSubFolder(index);
  }

  public SearchTreeFolderBase getSubFolder(String name) throws IOException
  {
    if (isFavouritesVisible() && name.equals(mFavourites.getName()))
    {
      return mFavourites;
    }
    else
    {
      return mRoot.getSubFolder(name);
    }
  }

  public ListIterator<IResourceInfo> getResourceIterator() throws IOException
  {
    return mRoot.getResourceIterator();
  }

  public List<IResourceInfo> getResourcesAsList() throws IOException
  {
    return mRoot.getResourcesAsList();
  }

  public ResourceType getResourceType()
  {
    return mRoot.getResourceType();
  }

  public int getChildIndex(Object child) throws IOException
  {
    // A FavouriteTemplateSearchTreeFolder child gets 0; other children get the root's index,
    // shifted by one when favourites are shown, and -1 stays -1.
    if (child instanceof FavouriteTemplateSearchTreeFolder)
    {
      return 0;
    }
    else
    {
      int result = mRoot.getChildIndex(child);
      if (result > -1 && isFavouritesVisible())
      {
        result++;
      }
      return result;
    }
  }

  public Iterator<Object> getChildren() throws IOException
  {
    if (!isFavouritesVisible())
    {
      return mRoot.getChildren();
    }
    else
    {
      // The root's children are copied into a list behind the favourites folder, so the root
      // iterator is fully consumed here.
      ArrayList result = new ArrayList();
      result.add(mFavourites);

      Iterator it = mRoot.getChildren();
      while (it.hasNext())
      {
        result.add(it.next());
      }

      return result.iterator();
    }
  }

  public boolean hasChildren() throws IOException
  {
    if (!isFavouritesVisible() && !mRoot.hasChildren())
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public int getChildrenCount() throws IOException
  {
    int result = mRoot.getChildrenCount();
    // The favourites folder adds one to the root's count when visible.
    if (isFavouritesVisible())
    {
      result++;
    }
    return result;
  }

  public String getName()
  {
    return mRoot.getName();
  }

  public String getDescription()
  {
    return mRoot.getDescription();
  }

  public ListFilter getQuery() throws IOException
  {
    return mRoot.getQuery();
  }

  public void setQuickSearchFilter(String filter)
  {
    mRoot.setQuickSearchFilter(filter);
    // Both folders get the filter so the favourites contents are narrowed along with the root's.
    mFavourites.setQuickSearchFilter(filter);
  }

	public boolean hasManualSubfolders() throws IOException
	{
		return mRoot.hasManualSubfolders();
	}

	public SearchTreeFactoryBase getFactory()
	{
		return mRoot.getFactory();
	}
}
