/*
 * Backs a search tree in which each node lists its subfolders first and then its resources under
 * one combined index. Both lists load lazily. checkFolderListLoaded builds the subfolders by
 * following a reference, reading the root, or generating one folder per value of the next facet of
 * a virtual tree query. checkResourceListLoaded loads folders first, then reads the node and runs
 * its query into the resource list. A quick search filter is pushed down to all subfolders; it
 * narrows the visible resources, caches them in mQuickSearchResources and hides subfolders without
 * children. refresh drops the cached lists so the next access reloads them.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.FilteredListIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractSearchTreeFolderBase extends AbstractSearchTreeFolder implements SearchTreeFolderBase {

    private final static String SEARCH_TREE_ROOT_NAME = "Search tree root";
    /**
     * Holds a null filter string and stands for "no quick search"; every node without a filter
     * shares this one instance.
     */
    private final static QuickFilter EMPTY_QUICK_FILTER = new QuickFilter(null);

    /**
     * Null until the first folder load. Manual folders come first, then generated ones.
     */
    protected ArrayList<AbstractSearchTreeFolderBase> mSearchTreeFolders;
    /**
     * Survives refresh, which clears only mSearchTreeFolders; createSearchTreeFolderList copies
     * these folders back on reload.
     */
    private ArrayList<AbstractSearchTreeFolderBase> mManualFolders;

    /**
     * Set once the query has been read from the factory or set directly, so getQuery and folder
     * loading don't read it again.
     */
    private boolean mQueryLoaded;
    protected String mProjectName;
    protected String mSortOrder;
    /**
     * When set, checkResourceListLoaded still reads the node but does not run its query.
     */
    protected boolean mForceEmpty;
    protected DocumentName mId;
    private DocumentName mReference;
    private QuickFilter mQuickFilter = EMPTY_QUICK_FILTER;
    /**
     * Resources that pass the quick filter; null means not computed yet. setQuickSearchFilter and
     * refresh reset it.
     */
    private List<IResourceInfo> mQuickSearchResources;

    public AbstractSearchTreeFolderBase(SearchTreeFactoryBase factory, String projectName, String userRoles[]) {
        // The root has no sort order and no id, so checkFolderListLoaded takes its root branch.
        this(factory, projectName, SEARCH_TREE_ROOT_NAME, null, null, userRoles);
    }

    public AbstractSearchTreeFolderBase(SearchTreeFactoryBase factory, String projectName, String name, String sortOrder, DocumentName id, String userRoles[]) {

        super(factory, name, userRoles);

        mProjectName = projectName;
        mSortOrder = sortOrder;
        mId = id;

    }

    public Object _getParent() {
        return mParent;
    }

    public void setParent(Object parent) {
        mParent = parent;
    }

    /**
     * Returns a new list, so generated folders added later never end up in mManualFolders.
     */
    protected ArrayList<AbstractSearchTreeFolderBase> createSearchTreeFolderList() {
        ArrayList<AbstractSearchTreeFolderBase> result = new ArrayList<AbstractSearchTreeFolderBase>();
        if (mManualFolders != null) {
            result.addAll(mManualFolders);
        }
        return result;
    }

    protected ArrayList<IResourceInfo> createResourceList() {
        return new ArrayList<IResourceInfo>();
    }

    /**
     * Loads the list first. The quick-search cache is kept in step only if it already exists;
     * otherwise it is built later from the full list.
     */
    public void addResource(ResourceBase resource) throws IOException {

        checkResourceListLoaded();
        _getResources().add(resource);

        if (mQuickSearchResources != null && mQuickFilter.accept(resource)) {
            mQuickSearchResources.add(resource);
        }
    }

    /**
     * The parent link and the current quick filter are passed to the child in either case. During
     * loading, checkFolderListLoaded returns at once because mSearchTreeFolders is already
     * assigned, so factory callbacks don't recurse.
     */
    public void addFolder(AbstractSearchTreeFolderBase folder, boolean manual) throws IOException {

        if (manual) {
            if (mManualFolders == null) {
                mManualFolders = new ArrayList<AbstractSearchTreeFolderBase>();
            }
            if (mSearchTreeFolders != null) {
                // The insert comes before the add, at the current manual count (at most the list
                // size), so manual folders stay ahead of generated ones. Example: with 2 manual
                // folders, the new one goes to index 2, in front of the first generated folder.
                mSearchTreeFolders.add(Math.min(mManualFolders.size(), mSearchTreeFolders.size()), folder);
            }
            mManualFolders.add(folder);
        } else {
            checkFolderListLoaded(true);
            mSearchTreeFolders.add(folder);
        }

        folder.setParent(this);
        folder.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());

    }

    /**
     * Marking the query as loaded stops getQuery and checkFolderListLoaded from reading it from
     * the factory.
     */
    public void setQuery(ListFilter query) {

        mQuery = query;
        mQueryLoaded = true;
    }

    /**
     * Manual folders, the query and the quick filter are kept; only cached lists are dropped and
     * rebuilt on next access.
     */
    public void refresh() {
        _setResources(null);
        mSearchTreeFolders = null;
        mQueryLoaded = false;
        mQuickSearchResources = null;
    }

    /**
     * Example: with 2 visible folders and 3 resources, index 1 gives folder 1, index 3 gives
     * resource 1, and index 5 or -1 gives null.
     */
    public Object getChild(int index) throws IOException {

        checkResourceListLoaded();

        int foldersLength = getSearchTreeFoldersCount();
        int resourcesLength = getResourcesCount();
        int maxIndex = foldersLength + resourcesLength - 1;

        if (index < 0 || index > maxIndex) {
            return null;
        }

        if (index < foldersLength) {
            return getSearchTreeFoldersList().get(index);
        } else {
            return getResourcesList().get(index - foldersLength);
        }
    }

    public ListIterator getSubFolderIterator() throws IOException {
        return getSubFoldersAsList().listIterator();
    }

    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException {
        checkFolderListLoaded(true);
        List result = Collections.unmodifiableList(getSearchTreeFoldersList());
        return result;
    }

    /**
     * The flag only matters if this call is the one that first loads the folder list: it enables
     * the empty-folder cleanup.
     */
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException {
        checkFolderListLoaded(filterEmpty);
        List result = Collections.unmodifiableList(getSearchTreeFoldersList());
        return result;
    }

    /**
     * Without a quick filter this returns a read-only view. With one, it builds a new list of the
     * folders that have children; a folder whose check throws IOException is left out.
     */
    public List<AbstractSearchTreeFolderBase> getSearchTreeFoldersList() {

        if (mSearchTreeFolders != null) {
            if (mQuickFilter.getQuickSearchFilter() == null) {
                return Collections.unmodifiableList(mSearchTreeFolders);
            } else {
                List<AbstractSearchTreeFolderBase> result = new ArrayList<AbstractSearchTreeFolderBase>();

                for (AbstractSearchTreeFolderBase folder : mSearchTreeFolders) {
                    try {
                        if (folder.hasChildren())
                            result.add(folder);
                    } catch (IOException e) { }
                }
                return result;
            }
        } else {
            return Collections.EMPTY_LIST;

        }
    }

    /**
     * With a quick filter, an existing cache answers directly. Otherwise the scan returns true at
     * the first match without building a cache; when nothing matches, an empty cache is stored so
     * later calls answer at once.
     */
    public boolean hasResources() throws IOException {

        checkResourceListLoaded();
        if (isResourceListLoaded()) {
            if (mQuickFilter.getQuickSearchFilter() == null) {
                return !_getResources().isEmpty();
            } else {
                if (mQuickSearchResources != null) {
                    return !mQuickSearchResources.isEmpty();
                } else {
                    for (IResourceInfo resource : _getResources()) {
                        if (mQuickFilter.accept(resource)) {
                            return true;
                        }
                    }
                    mQuickSearchResources = new ArrayList<IResourceInfo>();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the filtered cache on first use and returns that same list, not a copy.
     */
    private List<IResourceInfo> getResourcesList() {

        if (isResourceListLoaded()) {
            if (mQuickFilter.getQuickSearchFilter() == null) {
                return Collections.unmodifiableList(_getResources());
            } else {
                if (mQuickSearchResources == null) {
                    mQuickSearchResources = new ArrayList<IResourceInfo>();
                    for (IResourceInfo resource : _getResources()) {
                        if (mQuickFilter.accept(resource)) {
                            mQuickSearchResources.add(resource);
                        }
                    }
                }
                return mQuickSearchResources;
            }
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * The walk stops at the first visible subfolder; hasNonEmptySubFolders below stops at the
     * first non-empty one.
     */
    public boolean hasSubFolders() throws IOException {
        HasSubfoldersVisitor visitor = new HasSubfoldersVisitor(false);
        visitSubfolders(visitor);
        return visitor.isResult();
    }

    public boolean hasNonEmptySubFolders() throws IOException {
        HasSubfoldersVisitor visitor = new HasSubfoldersVisitor(true);
        visitSubfolders(visitor);
        return visitor.isResult();
    }

    private static class HasSubfoldersVisitor implements SubfolderVisitor {

        boolean mResult;
        private final boolean mCheckEmpty;

        HasSubfoldersVisitor(boolean checkEmpty) {
            mCheckEmpty = checkEmpty;
        }

        /**
         * Returning false ends the walk once a match is found. Example: with checkEmpty set and
         * folders [empty, full], the first visit returns true and the second sets the result and
         * stops.
         */
        public boolean visit(AbstractSearchTreeFolderBase folder) {
            if (!mCheckEmpty || !folder.isEmpty()) {
                mResult = true;
                return false;
            }
            return true;
        }

        boolean isResult() {
            return mResult;
        }

    }

    private interface SubfolderVisitor {

        boolean visit(AbstractSearchTreeFolderBase folder);

    }

    /**
     * The size is read once before the loop. Under a quick filter, folders without children are
     * skipped, and a folder whose check throws IOException is dropped silently.
     */
    private void visitSubfolders(SubfolderVisitor visitor) throws IOException {
        checkFolderListLoaded(true);
        if (mSearchTreeFolders != null) {
            int size = mSearchTreeFolders.size();

            if (mQuickFilter.getQuickSearchFilter() == null) {
                for (int i = 0; i < size; ++i)
                    if (!visitor.visit(mSearchTreeFolders.get(i)))
                        break;

            } else {
                for (int i = 0; i < size; ++i) {
                    AbstractSearchTreeFolderBase folder = mSearchTreeFolders.get(i);
                    try {
                        if (folder.hasChildren() && !visitor.visit(folder)) {
                            break;
                        }
                    } catch (IOException e) { }

                }
            }
        }
    }

    /**
     * The index counts only visible folders; an out-of-range index throws from List.get.
     */
    public AbstractSearchTreeFolderBase getSubFolder(int index) throws IOException {
        checkFolderListLoaded(true);
        return getSearchTreeFoldersList().get(index);
    }

    /**
     * Returns the first folder with exactly this name. A null name throws NullPointerException
     * once any folder is visible.
     */
    public AbstractSearchTreeFolderBase getSubFolder(String name) throws IOException {
        checkFolderListLoaded(true);

        List<AbstractSearchTreeFolderBase> list = getSearchTreeFoldersList();
        for (AbstractSearchTreeFolderBase folder : list) {
            if (name.equals(folder.getName())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Wraps an iterator over the full resource list, filtered by mQuickFilter, rather than using
     * the cached filtered list.
     */
    public ListIterator<IResourceInfo> getResourceIterator() throws IOException {
        checkResourceListLoaded();

        if (!isResourceListLoaded())
            return Collections.EMPTY_LIST.listIterator();

        return new FilteredListIterator(_getResources().listIterator(), mQuickFilter);
    }

    public List<IResourceInfo> getResourcesAsList() throws IOException {
        checkResourceListLoaded();
        return Collections.unmodifiableList(getResourcesList());
    }

    abstract public ResourceType getResourceType();

    /**
     * A folder's position among the visible folders is returned as is; a resource's position is
     * shifted by the visible folder count. Anything not found gives -1.
     */
    public int getChildIndex(Object child) throws IOException {
        checkFolderListLoaded(true);
        checkResourceListLoaded();
        if (child instanceof AbstractSearchTreeFolderBase) {

            return getSearchTreeFoldersList().indexOf(child);
        }

        if (child instanceof IResourceInfo) {
            int resourceIndex = getResourcesList().indexOf(child);
            return resourceIndex < 0 ? -1 : getSearchTreeFoldersCount() + resourceIndex;
        }

        return -1;
    }

    public Iterator<Object> getChildren() throws IOException {
        checkFolderListLoaded(true);
        checkResourceListLoaded();

        ArrayList<Object> result = new ArrayList<Object>();
        result.addAll(getSearchTreeFoldersList());
        result.addAll(getResourcesList());

        return result.iterator();
    }

    public boolean hasManualSubfolders() throws IOException {
        checkFolderListLoaded(true);
        return mManualFolders != null && mManualFolders.size() > 0;
    }

    public int getChildrenCount() throws IOException {
        return getSearchTreeFoldersCount() + getResourcesCount();
    }

    /**
     * Counting through the visitor applies the same quick-filter visibility as
     * getSearchTreeFoldersList, so the indices in getChild line up.
     */
    private int getSearchTreeFoldersCount() throws IOException {
        SubfolderCountVisitor visitor = new SubfolderCountVisitor();
        visitSubfolders(visitor);
        return visitor.getResult();
    }

    private static class SubfolderCountVisitor implements SubfolderVisitor {

        private int mResult;

        public boolean visit(AbstractSearchTreeFolderBase folder) {
            mResult++;
            return true;
        }

        public int getResult() {
            return mResult;
        }
    }

    private int getResourcesCount() throws IOException {

        checkResourceListLoaded();
        return getResourcesList().size();
    }

    /**
     * An empty string counts as no filter. Only the normalized value is passed to loaded
     * subfolders; folders added later get it through addFolder.
     */
    public void setQuickSearchFilter(String filter) {
        if (filter != null && filter.length() == 0) {
            filter = null;
        }

        mQuickFilter = filter == null ? EMPTY_QUICK_FILTER : new QuickFilter(filter);

        mQuickSearchResources = null;

        if (mSearchTreeFolders != null) {
            for (AbstractSearchTreeFolderBase folder : mSearchTreeFolders) {
                folder.setQuickSearchFilter(filter);
            }
        }
    }

    public void checkResourceListLoaded() throws IOException {
        checkResourceListLoaded(true);
    }

    /**
     * The list is set before the factory read, so addResource calls made during the read land in
     * it without reloading. With withFolders false the query is not executed and mQueryLoaded
     * stays as it was.
     */
    public void checkResourceListLoaded(boolean withFolders) throws IOException {
        checkFolderListLoaded(withFolders);
        if (!isResourceListLoaded()) {
            ArrayList<IResourceInfo> resources = createResourceList();
            _setResources(resources);
            this.getFactory().read(this, getProjectName(), getId(), true);
            if (withFolders) {
                mQueryLoaded = true;
                if (mQuery != null && !mForceEmpty) {
                    executeQueryResources(getProjectName(), getResourceType(), mQuery, resources);
                }
            }
        }
    }

    private void checkFolderListLoaded(boolean cleanup) throws IOException {

        if (mSearchTreeFolders == null) {
            mSearchTreeFolders = createSearchTreeFolderList();
            // For a referenced folder, the factory reads the referenced tree into this node. The
            // first folder it adds after the manual ones is taken as the root, and its subfolder
            // list (the same list instance), project, id and query are adopted.
            if (mReference != null) {// referenced
                // Folders added by the read below start at this index.
                int manualCount = mSearchTreeFolders.size();
                this.getFactory().read(this, mReference.getFolderName().getProjectFolder(), mReference, false);
                mQueryLoaded = true;
                // If the reference yields no folder, the node keeps only its manual folders.
                if (mSearchTreeFolders.size() > manualCount) {
                    AbstractSearchTreeFolderBase root = mSearchTreeFolders.get(manualCount);
                    root.checkFolderListLoaded(cleanup);
                    mSearchTreeFolders = root.mSearchTreeFolders;
                    mProjectName = root.mProjectName;
                    mId = root.mId;
                    mQuery = root.mQuery;
                }
            } else if (mId == null) { // root
                // The root is read with a null id.
                this.getFactory().read(this, getProjectName(), null, false);
                mQueryLoaded = true;
            } else { // search folder
                if (!mQueryLoaded) {
                    this.getFactory().read(this, getProjectName(), getId(), false);
                    mQueryLoaded = true;
                }
                if (mQuery != null && mQuery instanceof VirtualTreeListFilter) {
                    VirtualTreeListFilter vt = (VirtualTreeListFilter) mQuery;
                    // The number of facet values already fixed picks the next facet level.
                    // Example: facets [a, b, c] with one value fixed gives facet b; with three
                    // fixed, no subfolders are made.
                    int currentFacetIndex = vt.getFacetValues().length;
                    String[] facets = vt.getFacets();
                    if (facets.length > currentFacetIndex) {
                        String currentFacet = facets[currentFacetIndex];
                        IFacet[] facetValues = executeFacetValuesQuery(mProjectName, getResourceType(), vt, mFactory.getLocale());

                        boolean hierarchical = HierarchicalTreeBuilder.isHierarchical(currentFacet);

                        if (hierarchical) {

                            HierarchicalTreeBuilder.buildHierarchicalTree((VirtualTreeListFilter) mQuery, mProjectName, mFactory, this, facetValues);

                        } else {

                            // one sub folder per facet value, each narrowing the query by that value
                            for (int i = 0; i < facetValues.length; i++) {
                                String folderName = facetValues[i].getName();
                                // Because setQuery below marks the query as loaded, this generated
                                // folder never reads it from the factory.
                                AbstractSearchTreeFolderBase fldr = mFactory.createSearchTreeFolder(mProjectName, folderName, null, new DocumentName(FolderName.EMPTY, ""));
                                fldr.setDescription(facetValues[i].getDescription());
                                VirtualTreeListFilter subquery = (VirtualTreeListFilter) vt.clone();
                                subquery.addFacetValue(facetValues[i].getName());
                                fldr.setQuery(subquery);
                                // Non-manual, so it goes after the manual folders.
                                addFolder(fldr, false);
                            }
                        }

                    }
                }
            }

            // Runs only when a user-defined filter exists. The loop runs backwards so removals
            // don't shift the indices still to visit, and each check fully loads that child.
            if (cleanup) {
                //	cleanup empty folders
                if (getUserDefinedFilter() != null) {

                    for (int i = mSearchTreeFolders.size() - 1; i >= 0; i--) {
                        AbstractSearchTreeFolder folder = mSearchTreeFolders.get(i);
                        if (!folder.hasResources() && !folder.hasNonEmptySubFolders()) {
                            mSearchTreeFolders.remove(i);
                        }
                    }
                }
            }
        }

    }

    public String getProjectName() {
        return mProjectName;
    }


    public String getSortOrder() {
        return mSortOrder;
    }

    public DocumentName getId() {
        return mId;
    }

    public String toString() {
        String desc = getDescription();
        // The description is added after " - " only when it is not empty.
        String result = getName() + ((desc == null || StringUtilities.isEmpty(desc)) ? "" : " - " + desc);
        return result;
    }

    public FolderName getBase() {
        return FolderName.fromProjectName(mProjectName);
    }

    public DocumentName getReference() {
        return mReference;
    }

    void setReference(DocumentName reference) {
        mReference = reference;
    }

    /**
     * Null or empty strings are ignored, leaving any earlier reference in place.
     */
    void setReference(String reference) {
        if (reference != null && reference.length() > 0) {
            setReference(DocumentName.fromPath(reference));
        }
    }

    void setForceEmpty(boolean forceEmpty) {
        mForceEmpty = forceEmpty;
    }

    /**
     * Reads the query from the factory on first access; later calls return the stored value.
     */
    public ListFilter getQuery() throws IOException {
        if (!mQueryLoaded) {
            this.getFactory().read(this, getProjectName(), getId(), false);
            mQueryLoaded = true;
        }

        return super.getQuery();
    }

}
