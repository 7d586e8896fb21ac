/*
 * Acts as the unnamed top node of the template search tree: it loads every search-tree definition
 * the resource provider finds, merges root trees that share a name, and exposes the result as its
 * subfolders. checkFoldersLoaded loads the folders on first use and caches them in mFolders, and
 * getAllResources caches the full resource list in mAllResources. refresh, a changed filter or a
 * changed template type clears both caches, so the next access reloads. A Filter and a
 * quick-search string are stored here and pushed down to each loaded folder; the quick search also
 * hides empty folders and non-matching resources when they are read. getQuery combines the filter,
 * the user's roles and the template type into one ListFilter.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.project.TemplateSearchTreeFactory;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.UserRolesListFilter;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.TemplateSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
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
 * Root folder of the searchtree
 */
public class TemplateSearchTreeRootImpl implements
        SearchTreeRoot, SearchTreeFolderBase {
    /**
     * Source of the search-tree definitions, and the target of the project query in
     * checkFoldersLoaded.
     */
    private final IResourceProvider mResourceProvider;
    /**
     * Holds the roles, locale and template type filter, and is used to load single trees, build
     * merged folders and run resource queries.
     */
    private final TemplateSearchTreeFactory mFactory;

    /**
     * Loaded top-level folders in name order, or null when not yet loaded or after refresh; every
     * read path calls checkFoldersLoaded before using it.
     */
    private ArrayList<SearchTreeFolder> mFolders;

    private Filter mFilter;
    /**
     * Stored in lower case, or null when quick search is off; setQuickSearchFilter turns an empty
     * string into null.
     */
    private String mQuickSearchFilter;

    /**
     * Cached query result for getAllResources; null means it must be fetched again.
     */
    private List<ResourceBase> mAllResources;

    public TemplateSearchTreeRootImpl(IResourceProvider resourceProvider, String[] roles, Locale locale,
                                      DocumentType documentType) {
        mResourceProvider = resourceProvider;
        mFactory = new TemplateSearchTreeFactory(resourceProvider, roles, locale, documentType);
    }

    public DocumentType getTemplateTypeFilter() {
        return mFactory.getTemplateTypeFilter();
    }

    public void setTemplateTypeFilter(DocumentType templateType) {
        // Only a real change drops the cached folders and resources, so setting the same type
        // again keeps the loaded tree.
        if (getTemplateTypeFilter() != templateType) {
            mFactory.setTemplateTypeFilter(templateType);
            refresh();
        }
    }

    public ReadOnlyListIterator<SearchTreeFolder> getSubFolders() {
        checkFoldersLoaded();

        List<SearchTreeFolder> result = getSubfoldersList();
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(result.listIterator());
    }

    public boolean isSubFoldersEmpty() {
        checkFoldersLoaded();

        List<SearchTreeFolder> result = getSubfoldersList();
        return result.isEmpty();
    }

    /**
     * With quick search off, returns mFolders itself rather than a copy. With quick search on,
     * builds a new list that keeps only folders still having a subfolder or a resource, which asks
     * each folder for its own filtered content on every call.
     */
    private List<SearchTreeFolder> getSubfoldersList() {
        List<SearchTreeFolder> result = null;
        if (mQuickSearchFilter == null) {
            result = mFolders;
        }
        else {
            result = new ArrayList<>();
            for (SearchTreeFolder folder : mFolders) {
                if (folder.getSubFolders().hasNext() || folder.getResources().hasNext()) {
                    result.add(folder);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void checkFoldersLoaded() {
        // mFolders is assigned before the query runs. If loading fails, it is cleared again so the
        // next call retries.
        if (mFolders == null) {
            mFolders = new ArrayList<>();

            try {
                // Asks for every search-tree definition in all folders (a null folder list) whose
                // name matches the fixed full file name exactly; each hit names the project whose
                // tree is loaded next.
                List<ResourceInfo> projects = mResourceProvider.executeQuery((FolderName[]) null,
                        true, mFactory.getLocale(), ResourceType.MODEL_SEARCH_TREE,
                        new StringListFilter(FilterField.NAME, ListFilterComparison.EQUAL,
                                TemplateSearchTreeFactoryBase.SEARCH_TREE_FULL_FILENAME, true, true));

                ArrayList<SearchTreeFolder> roots = new ArrayList<>();
                for (int i = 0; i < projects.size(); i++) {
                    SearchTreeFolder root = (SearchTreeFolder) mFactory.loadSearchTreeRoot(projects.get(i).getBase().getProjectName());
                    // Projects whose tree loads as null are skipped.
                    if (root != null) {
                        roots.add(root);
                    }
                }

                // merge duplicate root searchtrees
                //
                Collections.sort(roots, new Comparator() {
                    // Locale-aware sorting places equally named roots next to each other, which
                    // the grouping loop below depends on; that loop compares names with equals, so
                    // only exactly equal names are merged.
                    final Collator collator = Collator.getInstance(Locale.getDefault());

                    public int compare(Object o1, Object o2) {
                        SearchTreeFolder f1 = (SearchTreeFolder) o1;
                        SearchTreeFolder f2 = (SearchTreeFolder) o2;
                        String name1 = f1.getName();
                        String name2 = f2.getName();
                        return collator.compare(name1, name2);
                    }
                });

                // and merge equally named top folders
                //
                String last = roots.size() > 0 ? roots.get(0).getName() : null;
                // Groups are runs of equal names from lastIdx up to i. For sorted names A, A, B,
                // the name changes at i=2, so indexes 0 and 1 (both A trees) become one merged
                // folder. After the loop, the last run, B from index 2 to 3, is added on its own.
                int lastIdx = 0;

                for (int i = 1; i < roots.size(); i++) {
                    String name = roots.get(i).getName();

                    if (!name.equals(last)) {
                        addResultNodes(roots, lastIdx, i);
                        lastIdx = i;
                        last = name;
                    }
                }
                // last is null only when no root was found; then nothing is added and mFolders
                // stays empty.
                if (last != null) {
                    addResultNodes(roots, lastIdx, roots.size());
                }

                // pass filter and quick search on to the folders
                for (int i = 0; i < mFolders.size(); i++) {
                    SearchTreeFolder folder = mFolders.get(i);
                    // The folders are new after each load, so the current filter and quick search
                    // must be handed to them again here.
                    folder.setFilter(mFilter);
                    if (folder instanceof SearchTreeFolderBase) {
                        ((SearchTreeFolderBase) folder).setQuickSearchFilter(
                                mQuickSearchFilter);
                    }
                }

                if (mFilter != null) {
                    // Walks backwards so that removing a folder does not shift the indexes still
                    // to be visited; empty folders are dropped only while a filter is set.
                    for (int i = mFolders.size() - 1; i >= 0; i--) {
                        SearchTreeFolder folder = mFolders.get(i);
                        if (folder.isEmpty()) {
                            mFolders.remove(i);
                        }
                    }
                }
            } catch (ResourceNotFoundException ignored) {
                // that's just okay - as long as no tree is defined
            } catch (ProviderException | IOException e) {
                // Provider and I/O errors are reported and rethrown unchecked.
                mFolders = null;
                Debug.reportException("Error reading template tree definitions", e);
                throw new MTextCommunicationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Adds the run of roots from lastIdx up to, but not including, i. A run of one is reparented
     * to this root and added as it is. A longer run is combined by the factory into one folder
     * that carries the first tree's name and has this root as parent.
     */
    private void addResultNodes(ArrayList<SearchTreeFolder> result, int lastIdx, int i) {
        if (lastIdx == i - 1) {
            SearchTreeFolder node = result.get(lastIdx);
            ((AbstractSearchTreeFolderBase) node).setParent(this);
            mFolders.add(node);
        }
        else {
            SearchTreeFolderBase originals[] = new SearchTreeFolderBase[i - lastIdx];
            for (int j = lastIdx; j < i; j++) {
                originals[j - lastIdx] = (SearchTreeFolderBase) result.get(j);
            }
            mFolders.add((SearchTreeFolder) mFactory.createMergedFolder(originals[0].getName(), this, originals));
        }
    }

    /**
     * The quick search is cleared on every call, even when the filter itself is unchanged.
     */
    public void setFilter(Filter filter) {
        // Reference comparison: only a different Filter object clears the caches.
        if (mFilter != filter) {
            mFilter = filter;
            refresh();
        }

        // clear quick search
        setQuickSearchFilter(null);
    }

    /**
     * Drops both caches without reloading; the next read of folders or resources queries the
     * provider again.
     */
    public void refresh() throws MTextInstanceClosedException {
        mFolders = null;
        mAllResources = null;
    }

    // =========================================================================
    // local implementation

    public AbstractSearchTreeFolder getParent() {
        // Always null, since nothing sits above this root.
        return null;
    }

    /**
     * Returns null
     */
    public Object _getParent() {
        return getParent();
    }

    /**
     * Returns the subfolder with the specified index.
     */
    public Object getChild(int index) throws IOException {
        checkFoldersLoaded();
        // Indexes into the quick-search view, so with quick search on, index 0 is the first
        // non-empty folder rather than the first loaded one.
        return getSubfoldersList().get(index);
    }

    /**
     * Returns a {@link java.util.ListIterator} over the subfolders.
     */
    public ListIterator getSubFolderIterator() throws IOException {
        return getSubFolders();
    }

    /**
     * Gets the subfolders of this node.
     * @return folder with order.
     */
    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException {
        return getSubFoldersAsList(true);
    }

    /**
     * Gets the subfolders of this node; filterEmpty is not evaluated.
     */
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException {
        checkFoldersLoaded();
        ArrayList<SearchTreeFolderBase> result = new ArrayList<>();
        for (SearchTreeFolder folder : getSubfoldersList()) {
            result.add((SearchTreeFolderBase) folder);
        }

        return result;
    }

    /**
     * Checks whether this folder has subfolders.
     * @return true if subfolders exist.
     */
    public boolean hasSubFolders() throws IOException {
        return !isSubFoldersEmpty();
    }

    /**
     * Always reports true, whatever has been loaded.
     */
    public boolean hasManualSubfolders() {
        return true;
    }

    /**
     * Returns subfolder of index.
     */
    public SearchTreeFolderBase getSubFolder(int index) throws IOException {
        checkFoldersLoaded();
        return (SearchTreeFolderBase) getSubfoldersList().get(index);
    }

    /**
     * Returns the subfolder with the given name, or null if there is none.
     */
    public SearchTreeFolderBase getSubFolder(String name) throws IOException {
        checkFoldersLoaded();
        List<SearchTreeFolder> list = getSubfoldersList();
        for (SearchTreeFolder f : list) {
            if (name.equals(f.getName())) {
                return (SearchTreeFolderBase) f;
            }
        }
        return null;
    }

    /**
     * Returns an empty list iterator
     */
    public ListIterator<IResourceInfo> getResourceIterator() throws IOException {
        return Collections.<IResourceInfo>emptyList().listIterator();
    }

    /**
     * Returns an empty list
     */
    public List<IResourceInfo> getResourcesAsList() throws IOException {
        return new ArrayList<>();
    }

    /**
     * Maps the template type to the resource type used for filter conversion and resource queries.
     * No type gives ALL_TEMPLATES, TONIC gives TONIC_TEMPLATE, CLASSIC gives
     * DOCUMENT_DATA_BINDING, and any other value falls back to ALL_TEMPLATES.
     */
    public ResourceType getResourceType() {
        DocumentType templateType = mFactory.getTemplateTypeFilter();
        if (templateType == null) {
            return ResourceType.ALL_TEMPLATES;
        }

        switch (templateType) {
            case TONIC:
                return ResourceType.TONIC_TEMPLATE;
            case CLASSIC:
                return ResourceType.DOCUMENT_DATA_BINDING;
            default:
                return ResourceType.ALL_TEMPLATES;
        }
    }

    public int getChildIndex(Object child) throws IOException {
        checkFoldersLoaded();
        // Looks the child up in the quick-search view, so a folder hidden by the quick search
        // gives -1.
        return getSubfoldersList().indexOf(child);
    }

    /**
     * Returns a list iterator of child nodes
     */
    public Iterator<Object> getChildren() throws IOException {
        return getSubFolderIterator();
    }

    public int getChildrenCount() throws IOException {
        checkFoldersLoaded();
        return getSubfoldersList().size();
    }

    public boolean hasChildren() throws IOException {
        return getChildrenCount() > 0;
    }

    public String getName() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    /**
     * Example: with no filter and template type TONIC, the converted result is null, so the roles
     * filter is taken alone, and an AND of the document-type filter and the roles filter is
     * returned. With no type or UNKNOWN, the roles filter is returned by itself.
     */
    public ListFilter getQuery() throws IOException {
        // convert the filter to a query - may be null!
        ListFilter result = mFilter == null ? null : FilterConverter.convertFilter(mFilter, getResourceType());

        // create a filter for the roles
        UserRolesListFilter rolesFilter = new UserRolesListFilter(
                UserRolesFilterType.TEMPLATE, mFactory.getRoles());

        // if members exist, append the filter
        result = isValidFilter(result) ? appendFilter(result, rolesFilter) : rolesFilter;

        // if a templateType is given, filter for this type
        //
        DocumentType templateType = getTemplateTypeFilter();
        if (templateType != null && templateType != DocumentType.UNKNOWN) {
            result = appendFilter(new DocumentTypeListFilter(templateType), result);
        }
        return result;
    }

    /**
     * A filter that converted to nothing, or to an empty filter, counts as absent, so the roles
     * filter is used alone instead of being ANDed with it.
     */
    private boolean isValidFilter(ListFilter filter) {
        if (filter == null) {
            return false;
        }
        return !filter.isEmpty();
    }

    /**
     * An existing AND filter is extended with cloneAndAdd instead of being nested; anything else
     * is wrapped together with the addition in a new two-part AND. getQuery passes the
     * document-type filter first, so that step always builds a new AND.
     */
    private ListFilter appendFilter(ListFilter original, ListFilter additional) {
        if (original instanceof AndListFilter) {
            return ((AndListFilter) original).cloneAndAdd(additional);
        }
        return new AndListFilter(new ListFilter[]{original, additional});
    }

    public void setQuickSearchFilter(String filter) {
        // An empty string counts as no quick search.
        if (filter != null && filter.length() == 0) {
            filter = null;
        }

        // Stored in lower case so that QuickFilter can match it against lower-cased resource
        // names.
        mQuickSearchFilter = filter == null ? null : filter.toLowerCase();

        // update nodes
        if (mFolders != null) {
            // Only folders already loaded are updated here; folders loaded later receive the
            // stored value from checkFoldersLoaded.
            for (Object folder : mFolders) {
                if (folder instanceof SearchTreeFolderBase) {
                    ((SearchTreeFolderBase) folder).setQuickSearchFilter(filter);
                }
            }
        }
    }

    /**
     * Returns all resources matching the query, reduced by the quick search filter if one is set.
     */
    public ReadOnlyListIterator<ResourceInformation> getAllResources() {
        // The query runs once and its result is cached. The quick search is applied fresh over the
        // cached list on each call, so changing it needs no new query.
        if (mAllResources == null) {
            mAllResources = new ArrayList<>();
            try {
                mFactory.executeQueryResources(null, getResourceType(), getQuery(), mAllResources);
            } catch (IOException e) {
                // Reset to null so the next call retries the query instead of returning a
                // half-filled list.
                mAllResources = null;
                throw new MTextCommunicationException("Error reading resource list. " + e.getMessage(), e);
            }
        }
        QuickFilter quickFilter = mQuickSearchFilter == null ? null : new QuickFilter(mQuickSearchFilter);
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(new FilteredListIterator(
                mAllResources.listIterator(), quickFilter));
    }

    public boolean hasResources() throws IOException {
        ReadOnlyListIterator<ResourceInformation> allResources = getAllResources();
        // On first use this runs the full resource query, only to learn whether any resource
        // passes the quick search.
        return allResources.hasNext();
    }

    // Helper class
    private static class QuickFilter implements FilteredListIterator.IteratorFilter {
        private final String mQuickSearchFilter;

        public QuickFilter(String quickSearchFilter) {
            mQuickSearchFilter = quickSearchFilter;
        }

        /**
         * Case-insensitive substring match on the resource's toString text: the filter inv accepts
         * Invoice, because both sides are compared in lower case.
         */
        public boolean accept(Object o) {
            String name = o.toString().toLowerCase();
            return name.indexOf(mQuickSearchFilter) > -1;
        }
    }

    // =========================================================================
    // implement SearchTreeFolderBase

    public SearchTreeFactoryBase getFactory() {
        return mFactory;
    }
}
