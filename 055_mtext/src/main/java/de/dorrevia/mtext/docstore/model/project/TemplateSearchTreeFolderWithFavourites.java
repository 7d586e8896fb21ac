/*
 * Wraps another search-tree folder and, when favourites are shown, puts a favourites folder in
 * front of the root's children while passing everything else through to the root. Index-based
 * calls shift by one: index 0 is the favourites folder and index n is root index n-1. Counts and
 * child lists gain one leading entry. Name, description, query, resources and factory come
 * straight from the root. The favourites folder is built once with this wrapper as its parent.
 * Refresh reaches only the favourites folder, while a quick-search filter is set on both folders.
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

public class TemplateSearchTreeFolderWithFavourites implements SearchTreeFolderBase {

    /**
     * Created once in the constructor; it is presented as child 0 only while isFavouritesVisible
     * returns true.
     */
    private final FavouriteTemplateSearchTreeFolder mFavourites;

    private final SearchTreeFolderBase mRoot;

    private final boolean mShowFavourites;

    public TemplateSearchTreeFolderWithFavourites(String favouriteFolderName, FavouriteResources favourites,
            SearchTreeFolderBase root, SearchTreeFactoryBase factory, boolean showFavourites) {
        mRoot = root;

        // Passing this as the parent hangs the favourites folder below the wrapper, not below the
        // wrapped root.
        mFavourites = new FavouriteTemplateSearchTreeFolder(favouriteFolderName, this, favourites, factory);

        mShowFavourites = showFavourites;
    }

    @Override
    public Object _getParent() {
        // The wrapper takes the root's place in the tree, so it reports the root's parent as its
        // own.
        return mRoot._getParent();
    }

    @Override
    public void refresh() {
        // Only the favourites folder is refreshed here; the root is not refreshed through this
        // wrapper.
        mFavourites.refresh();
    }

    @Override
    public Object getChild(int index) throws IOException {
        if (isFavouritesVisible()) {
            if (index == 0) {
                return mFavourites;
            } else {
                // Skip the favourites slot, so with favourites visible index 3 becomes root index
                // 2.
                index--;
            }
        }

        return mRoot.getChild(index);
    }

    /**
     * Every method asks this hook rather than reading the field, so an override in a subclass
     * changes all index shifting and counts consistently.
     */
    protected boolean isFavouritesVisible() {
        return mShowFavourites;
    }

    @Override
    public ListIterator getSubFolderIterator() throws IOException {
        if (!isFavouritesVisible()) {
            return mRoot.getSubFolderIterator();
        }

        // Iterates the combined list built with empty root subfolders filtered out.
        return getSubFoldersAsList().listIterator();
    }

    @Override
    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException {
        if (!isFavouritesVisible()) {
            return mRoot.getSubFoldersAsList();
        }

        // Delegates with filterEmpty set to true, so empty root subfolders are dropped from the
        // combined list.
        return getSubFoldersAsList(true);
    }

    @Override
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException {
        if (!isFavouritesVisible()) {
            return mRoot.getSubFoldersAsList(filterEmpty);
        }

        ArrayList<SearchTreeFolderBase> result = new ArrayList<SearchTreeFolderBase>();
        // Favourites go first so list positions agree with getSubFolder(int) and getChild.
        result.add(mFavourites);
        result.addAll(mRoot.getSubFoldersAsList(filterEmpty));
        return result;
    }

    @Override
    public boolean hasSubFolders() throws IOException {
        return isFavouritesVisible() || mRoot.hasSubFolders();
    }

    @Override
    public boolean hasResources() throws IOException {
        return mRoot.hasResources();
    }

    @Override
    public SearchTreeFolderBase getSubFolder(int index) throws IOException {
        if (isFavouritesVisible()) {
            if (index == 0) {
                return mFavourites;
            } else {
                index--;
            }
        }

        return mRoot.getSubFolder(index);
    }

    @Override
    public SearchTreeFolderBase getSubFolder(String name) throws IOException {
        // While favourites are visible, a root subfolder with the same name as the favourites
        // folder cannot be reached by name.
        if (isFavouritesVisible() && name.equals(mFavourites.getName())) {
            return mFavourites;
        }

        return mRoot.getSubFolder(name);
    }

    @Override
    public ListIterator<IResourceInfo> getResourceIterator() throws IOException {
        return mRoot.getResourceIterator();
    }

    @Override
    public List<IResourceInfo> getResourcesAsList() throws IOException {
        return mRoot.getResourcesAsList();
    }

    @Override
    public ResourceType getResourceType() {
        return mRoot.getResourceType();
    }

    @Override
    public int getChildIndex(Object child) throws IOException {
        if (child instanceof FavouriteTemplateSearchTreeFolder) {
            return 0;
        }

        int result = mRoot.getChildIndex(child);
        // A result of -1 means not found and must stay -1; a found root index 2 becomes 3.
        if (result > -1 && isFavouritesVisible()) {
            result++;
        }
        return result;
    }

    @Override
    public Iterator<Object> getChildren() throws IOException {
        if (!isFavouritesVisible()) {
            return mRoot.getChildren();
        }

        // Raw list because the root's children arrive as plain Objects.
        ArrayList result = new ArrayList();

        result.add(mFavourites);

        Iterator it = mRoot.getChildren();
        while (it.hasNext()) {
            result.add(it.next());
        }

        return result.iterator();
    }

    @Override
    public boolean hasChildren() throws IOException {
        return isFavouritesVisible() || mRoot.hasChildren();
    }

    @Override
    public int getChildrenCount() throws IOException {
        int result = mRoot.getChildrenCount();

        if (isFavouritesVisible()) {
            // For example, 5 root children become 6 with favourites shown.
            result++;
        }

        return result;
    }

    @Override
    public String getName() {
        return mRoot.getName();
    }

    @Override
    public String getDescription() {
        return mRoot.getDescription();
    }

    @Override
    public ListFilter getQuery() throws IOException {
        return mRoot.getQuery();
    }

    @Override
    public void setQuickSearchFilter(String filter) {
        mRoot.setQuickSearchFilter(filter);
        // Both folders get the same text so the favourites list is narrowed like the root.
        mFavourites.setQuickSearchFilter(filter);
    }

    @Override
    public boolean hasManualSubfolders() throws IOException {
        return mRoot.hasManualSubfolders();
    }

    @Override
    public SearchTreeFactoryBase getFactory() {
        return mRoot.getFactory();
    }

}
