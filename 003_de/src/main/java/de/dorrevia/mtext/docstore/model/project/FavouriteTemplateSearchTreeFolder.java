/*
 * Holds the templates from a favourites list that fit the parent folder's resource type, as a flat
 * search-tree folder with no subfolders. refresh rebuilds the list through the resource factory
 * and removes favourites whose template cannot be used. The child accessors read through
 * getResources, which applies the optional quick-search filter. The filtered list is cached in
 * mQuickFilterList and rebuilt lazily, so refresh and setQuickSearchFilter reset it to null
 * whenever the resources or the filter change.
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

public class FavouriteTemplateSearchTreeFolder implements SearchTreeFolderBase
{
    private final String mFolderName;

    private final SearchTreeFolderBase mParent;

    /**
     * Unfiltered resources kept by the last refresh; this list is cleared and refilled in place,
     * never replaced.
     */
    private final List<IResourceInfo> mResources;

    private final FavouriteResources mFavourites;

    private final SearchTreeFactoryBase mResourceFactory;

    /**
     * Cache of the entries of mResources that pass mQuickFilter; null means it has not yet been
     * computed for the current filter and resources.
     */
    private List<IResourceInfo> mQuickFilterList;

    /**
     * Null when no quick filter is active, in which case getResources returns mResources directly.
     */
    private QuickFilter mQuickFilter;

    /**
     * creates a new folder holding the favourite templates and loads them.
     */
    public FavouriteTemplateSearchTreeFolder(String folderName, SearchTreeFolderBase parent,
            FavouriteResources favourites, SearchTreeFactoryBase resourceFactory)
    {
        super();
        mFolderName = folderName;
        mParent = parent;
        mResources = new ArrayList<IResourceInfo>();
        mFavourites = favourites;

        mResourceFactory = resourceFactory;

        // Runs last because refresh reads mParent, mFavourites and mResourceFactory, so they must
        // already be assigned; the parent must be non-null here.
        refresh();
    }

    @Override
    public Object _getParent()
    {
        return mParent;
    }

    @Override
    public void refresh()
    {
        // Only favourites of the parent's type are checked, unless the parent covers
        // ALL_TEMPLATES; favourites of other types are skipped and stay in the favourites list.
        ResourceType resourceType = mParent.getResourceType();
        mResources.clear();
        mQuickFilterList = null;
        Iterator<FavouriteResource> iter = mFavourites.iterator();

        // Created lazily; stays null when every checked favourite was usable, so no removal pass
        // runs.
        ArrayList<FavouriteResource> toRemove = null;

        boolean added;
        while( iter.hasNext() )
        {
            FavouriteResource fav = iter.next();

            if( resourceType != ResourceType.ALL_TEMPLATES && resourceType != fav.getType() )
            {
                continue;
            }

            DocumentName name = fav.getName();

            added = false;

            try
            {
                ResourceBase template = mResourceFactory.createResource(null, name.getFullName());
                // UNKNOWN counts as present, and that is what ResourceBase.exists reports by
                // default; only a definite NOT_FOUND drops the entry.
                if( template.exists() != ResourceBase.Existence.NOT_FOUND )
                {
                    List<String> roles = template.getUserRoles();
                    // A template the user's roles don't allow is treated as unusable and is also
                    // removed from the favourites.
                    if( mResourceFactory.validateUserRoles(roles) )
                    {
                        mResources.add(template);
                        added = true;
                    }
                }
            }
            catch( RuntimeException ex )
            {
            }
            // Reached for a missing template, a refused role check, or a RuntimeException while
            // creating or querying the template; each such favourite is queued for removal.
            if( !added )
            {
                if( null == toRemove )
                {
                    // Entry has to be removed
                    toRemove = new ArrayList<FavouriteResource>();
                }

                toRemove.add(fav);
            }
        }

        // Removal is done after the loop so mFavourites is not changed while its iterator is in
        // use.
        if( null != toRemove )
        {
            for( FavouriteResource res : toRemove )
            {
                mFavourites.remove(res);
            }
        }
    }

    /**
     * Wrapper method for getChild for list of resources (without subfolders).
     */
    @Override
    public Object getChild(int index) throws IOException
    {
        // The index refers to the filtered list, so with a quick filter active, index 0 is the
        // first matching template; an out-of-range index throws from List.get.
        return getResources().get(index);
    }

    // //////////////////////////////////////////////////////////////////////
    // Methods belonging to SearchTreeFolderBase - not needed here

    @Override
    public ListIterator getSubFolderIterator() throws IOException
    {
        return Collections.EMPTY_LIST.listIterator();
    }

    @Override
    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException
    {
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException
    {
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean hasSubFolders() throws IOException
    {
        return false;
    }

    @Override
    public boolean hasResources() throws IOException
    {
        return !getResources().isEmpty();
    }

    @Override
    public SearchTreeFolderBase getSubFolder(int index) throws IOException
    {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public SearchTreeFolderBase getSubFolder(String name) throws IOException
    {
        return null;
    }

    @Override
    public ListIterator<IResourceInfo> getResourceIterator() throws IOException
    {
        return getResources().listIterator();
    }

    @Override
    public List<IResourceInfo> getResourcesAsList() throws IOException
    {
        return Collections.unmodifiableList(getResources());
    }

    @Override
    public ResourceType getResourceType()
    {
        return mParent.getResourceType();
    }

    @Override
    public int getChildIndex(Object child) throws IOException
    {
        // Returns -1 if the child is absent or hidden by the quick filter.
        return getResources().indexOf(child);
    }

    @Override
    public Iterator<Object> getChildren() throws IOException
    {
        return (Iterator<Object>)(Iterator)getResources().iterator();
    }

    @Override
    public boolean hasChildren() throws IOException
    {
        return !getResources().isEmpty();
    }

    @Override
    public int getChildrenCount() throws IOException
    {
        return getResources().size();
    }

    /**
     * returns the name of the folder.
     * 
     * @return the folder name
     */
    @Override
    public String getName()
    {
        return mFolderName;
    }

    // //////////////////////////////////////////////////////////////////////
    // Methods belonging to SearchTreeFolderBase - not needed here

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public ListFilter getQuery() throws IOException
    {
        return null;
    }

    @Override
    public void setQuickSearchFilter(String filter)
    {
        // A null or empty filter turns filtering off; the cache is reset either way so the next
        // read reflects the new filter.
        mQuickFilter = filter == null || filter.isEmpty() ? null : new QuickFilter(filter);
        mQuickFilterList = null;
    }

    @Override
    public boolean hasManualSubfolders() throws IOException
    {
        return false;
    }

    public boolean isEmpty()
    {
        return getResources().isEmpty();
    }

    // //////////////////////////////////////////////////////////////////////
    // Helper methods

    @Override
    public SearchTreeFactoryBase getFactory()
    {
        return mParent.getFactory();
    }

    private List<IResourceInfo> getResources()
    {
        if( mQuickFilter == null )
        {
            return mResources;
        }

        // Built once per filter or refresh: with five resources of which two pass the filter,
        // later calls reuse the two-element list until refresh or setQuickSearchFilter clears it.
        if( mQuickFilterList == null )
        {
            mQuickFilterList = new ArrayList<IResourceInfo>();
            for( IResourceInfo res : mResources )
            {
                if( mQuickFilter.accept(res) )
                {
                    mQuickFilterList.add(res);
                }
            }
        }

        return mQuickFilterList;
    }
}
