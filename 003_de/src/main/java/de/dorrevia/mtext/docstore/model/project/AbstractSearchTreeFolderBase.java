/*
 * Lazily builds one node of a search tree: subfolders and resources are filled in only on first
 * access, through the factory's read callbacks, a query run, or facet subfolders generated from a
 * VirtualTreeListFilter. The mSearchTreeFolders and resource lists being null is the "not loaded"
 * marker; refresh() resets them while manual folders are kept and re-seed the next load. A folder
 * with a reference adopts the children, project, id and query of the referenced root instead of
 * its own. A quick search filter narrows both folders and resources without reloading. Children
 * are indexed with subfolders first and resources after them.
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
    
    /**
     * Display name given to the root by the short constructor, which passes no sort order and no
     * id.
     */
    private static final String SEARCH_TREE_ROOT_NAME = "Search tree root";

    /**
     * Shared filter used whenever no quick search text is set; setQuickSearchFilter assigns it for
     * null or empty text.
     */
    private static final QuickFilter EMPTY_QUICK_FILTER = new QuickFilter(null);

    /**
     * Null until checkFolderListLoaded builds it, and reset to null by refresh(); for a
     * referencing folder it becomes the referenced root's own list object.
     */
    protected ArrayList<AbstractSearchTreeFolderBase> mSearchTreeFolders;
    /**
     * Manual folders persist across refresh() and are copied first into each freshly built
     * subfolder list.
     */
    private ArrayList<AbstractSearchTreeFolderBase> mManualFolders;
    /**
     * True once the factory has been asked for this folder's definition or setQuery was called, so
     * getQuery and checkFolderListLoaded do not read again.
     */
    private boolean mQueryLoaded;
    protected String mProjectName;
	protected String mSortOrder;
	protected boolean mForceEmpty;
	protected DocumentName mId;
    private DocumentName mReference;
    private QuickFilter mQuickFilter = EMPTY_QUICK_FILTER;
    /**
     * Cached resources that pass the quick filter; null means not computed yet, and it is cleared
     * whenever the filter changes or the folder is refreshed.
     */
    private List<IResourceInfo> mQuickSearchResources;

    public AbstractSearchTreeFolderBase(SearchTreeFactoryBase factory, String projectName, 
            String[] roles) {
        this(factory, projectName, SEARCH_TREE_ROOT_NAME, null, null, roles);
    }

    public AbstractSearchTreeFolderBase(SearchTreeFactoryBase factory, String projectName, 
            String name, String sortOrder, DocumentName id, String[] roles) {
        super(factory, name, roles);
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
     * Manual folders come first, so folders added later by reads or facets follow them.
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
     * Loading first means the list may already hold the query results before this resource is
     * appended; the quick cache is updated only if it was already computed, otherwise it is
     * rebuilt later.
     */
    public void addResource(ResourceBase resource) throws IOException {
        checkResourceListLoaded();
        _getResources().add(resource);
        if (mQuickSearchResources != null && mQuickFilter.accept(resource)) {
            mQuickSearchResources.add(resource);
        }
    }

    /**
     * The insert index is taken before the new folder joins mManualFolders, so with 2 manual
     * folders and 5 loaded folders it goes to index min(2, 5) = 2, right after the earlier manual
     * ones.
     */
    public void addFolder(AbstractSearchTreeFolderBase folder, boolean manual) throws IOException {
        if (manual) {
            if (mManualFolders == null) {
                mManualFolders = new ArrayList<AbstractSearchTreeFolderBase>();
            }
            if (mSearchTreeFolders != null) {
                // If the list was already loaded, we try to insert the manual folders first.
                mSearchTreeFolders.add(Math.min(mManualFolders.size(), mSearchTreeFolders.size()), folder);
            }
            mManualFolders.add(folder);
        }
        else {
            // Non-manual folders force the list to load, but only if it is still null; during
            // loading the list already exists, so no recursion happens.
            checkFolderListLoaded(true);
            mSearchTreeFolders.add(folder);
        }

        // Link the folder to this node and pass on the quick search filter
        folder.setParent(this);
        // The child inherits the current quick search text, keeping the whole subtree filtered
        // alike.
        folder.setQuickSearchFilter(mQuickFilter.getQuickSearchFilter());
    }
    
    public void setQuery(ListFilter query) {
        mQuery = query;
        mQueryLoaded = true;
    }

    /**
     * Next access reloads folders, resources and the query from the factory; the quick filter
     * itself stays set.
     */
    public void refresh() {
        _setResources(null);
        mSearchTreeFolders = null;
        mQueryLoaded = false;
        mQuickSearchResources = null;
    }
    // SearchTreeFolder interface

    public Object getChild(int index) throws IOException {
        // Indices 0..foldersLength-1 map to subfolders and the rest to resources; with 3 folders
        // and 2 resources, maxIndex is 4 and index 3 yields resource 0.
        checkResourceListLoaded();

        final int foldersLength = getSearchTreeFoldersCount();
        final int resourcesLength = getResourcesCount();
        final int maxIndex = foldersLength + resourcesLength - 1;
        
        if (index < 0 || index > maxIndex) {
            return null;
        }

        if (index < foldersLength) {
            return getSearchTreeFoldersList().get(index);
        }

        return getResourcesList().get(index - foldersLength);
    }

    public ListIterator getSubFolderIterator() throws IOException {
        return getSubFoldersAsList().listIterator();
    }

    /**
     * Loads with removeEmpty true, which prunes empty folders when a user-defined filter exists.
     */
    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException {
        checkFolderListLoaded(true);
        List result = Collections.unmodifiableList(getSearchTreeFoldersList());
        return result;
    }

    /**
     * The flag only matters if this call triggers the first load; afterwards the cached list is
     * returned unchanged.
     */
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException {
    	checkFolderListLoaded(filterEmpty);
    	List result = Collections.unmodifiableList(getSearchTreeFoldersList());
    	return result;
    }

    /**
     * With a quick filter active a new list is built holding only folders with children; folders
     * whose check throws are silently dropped. Before loading it returns an empty list.
     */
    public List<AbstractSearchTreeFolderBase> getSearchTreeFoldersList() {
        if (mSearchTreeFolders != null) {
            if (mQuickFilter.getQuickSearchFilter() == null) {
                return Collections.unmodifiableList(mSearchTreeFolders);
            }

            List<AbstractSearchTreeFolderBase> result = new ArrayList<AbstractSearchTreeFolderBase>();
            Iterator<AbstractSearchTreeFolderBase> it = mSearchTreeFolders.iterator();
            while (it.hasNext()) {
                AbstractSearchTreeFolderBase folder = it.next();
                try {
                    if (folder.hasChildren()) {
                        result.add(folder);
                    }
                } catch (IOException e) {
                    // ignore exceptions
                }
            }
            return result;
        }

        return Collections.EMPTY_LIST;
    }
    
    /**
     * The resource list is loaded first, which may run the folder's query.
     */
    public boolean hasResources() throws IOException {
        checkResourceListLoaded();

        if (isResourceListLoaded()) {
        	if (mQuickFilter.getQuickSearchFilter() == null) {
        		return !_getResources().isEmpty();
        	}

        	if (mQuickSearchResources != null) {
        		return !mQuickSearchResources.isEmpty();
        	}

        	// Look for the first resource matching the quick search filter.
        	Iterator iterator = _getResources().iterator();
        	while (iterator.hasNext()) {
        		IResourceInfo resource = (IResourceInfo) iterator.next();
        		if (mQuickFilter.accept(resource)) {
        			return true;
        		}
        	}

            // No resource in this folder matches the filter.
        	mQuickSearchResources = new ArrayList<IResourceInfo>();
        	return false;
        }

    	return false;
    }

    /**
     * Returns the full list without a quick filter, otherwise builds the matching subset once and
     * reuses it until the filter or folder is reset.
     */
    private List<IResourceInfo> getResourcesList() {
        if (isResourceListLoaded()) {
            if (mQuickFilter.getQuickSearchFilter() == null) {
               return Collections.unmodifiableList(_getResources());
            }

            if (mQuickSearchResources == null) {
                mQuickSearchResources = new ArrayList<IResourceInfo>();
                Iterator<IResourceInfo> it = _getResources().iterator();
                while (it.hasNext()) {
                    IResourceInfo resource = it.next();
                    if (mQuickFilter.accept(resource)) {
                        mQuickSearchResources.add(resource);
                    }
                }
            }
            return mQuickSearchResources;
        }

        return Collections.EMPTY_LIST;
    }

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

    private interface SubfolderVisitor {
    	boolean visit(AbstractSearchTreeFolderBase folder);
    }
    
    /**
     * visit returns false to stop iteration; with mCheckEmpty set, empty folders are skipped and
     * the search continues.
     */
    private static class HasSubfoldersVisitor implements SubfolderVisitor {
		boolean mResult;
		private final boolean mCheckEmpty;

		HasSubfoldersVisitor(boolean checkEmpty) {
			mCheckEmpty = checkEmpty;
		}

		public boolean visit(AbstractSearchTreeFolderBase folder) {
    		if (mCheckEmpty && folder.isEmpty()) {
    			return true;
    		}
    		
    		mResult = true;
        	return false;
    	}

        boolean isResult() {
        	return mResult;
        }
    }

    /**
     * Visits loaded subfolders in order until the visitor returns false; with a quick filter
     * active only folders with children are visited, matching getSearchTreeFoldersList, and
     * folders whose check throws are skipped.
     */
    private void visitSubfolders(SubfolderVisitor visitor) throws IOException {
        checkFolderListLoaded(true);

        if (mSearchTreeFolders == null) {
            return;
        }

		final int size = mSearchTreeFolders.size();

		if (mQuickFilter.getQuickSearchFilter() == null) {
            for (int i = 0; i < size; i++) {
                if (!visitor.visit(mSearchTreeFolders.get(i))) {
                	return;
                }
            }
            return;
		}

        for (int i = 0; i < size; i++) {
        	AbstractSearchTreeFolderBase folder = mSearchTreeFolders.get(i);
        	try {
		        if (folder.hasChildren() && !visitor.visit(folder)) {
		        	return;
		        }
        	} catch (IOException e) {
        		// ignore exceptions
        	}
        }
    }

    /**
     * The index refers to the filtered list, so it must be consistent with getChild; out-of-range
     * indices throw from List.get.
     */
    public AbstractSearchTreeFolderBase getSubFolder(int index) throws IOException {
        checkFolderListLoaded(true);
        return (AbstractSearchTreeFolderBase) getSearchTreeFoldersList().get(index);
	}

    /**
     * Returns the first filtered subfolder whose name equals the given one, or null; a null name
     * throws.
     */
    public AbstractSearchTreeFolderBase getSubFolder(String name) throws IOException {
        checkFolderListLoaded(true);
    	List<AbstractSearchTreeFolderBase> list = getSearchTreeFoldersList();
    	Iterator iterator = list.iterator();
    	while (iterator.hasNext()) {
    		AbstractSearchTreeFolderBase folder = (AbstractSearchTreeFolderBase) iterator.next();
    		if (name.equals(folder.getName())) {
    			return folder;
    		}
    	}
    	
    	return null;
    }

	public ListIterator<IResourceInfo> getResourceIterator() throws IOException {
		checkResourceListLoaded();

		if (!isResourceListLoaded()) {
			return Collections.EMPTY_LIST.listIterator();
		}

		// Iterates the full resource list through the quick filter rather than the cached subset.
		return new FilteredListIterator<IResourceInfo>(_getResources().listIterator(), mQuickFilter);
	}

	public List<IResourceInfo> getResourcesAsList() throws IOException {
		checkResourceListLoaded();
		return Collections.unmodifiableList(getResourcesList());
	}

	/**
	 * Gets the resource type of this folder.
	 * @return the resource type of this folder.
	 */
	public abstract ResourceType getResourceType();
	
	/**
	 * Gets the index for a given child. The child may be a SearchTreeFolder or a resource.
	 * @param child child to inspect.
	 * @return the index of the child, -1 if it is neither a SearchTreeFolder nor a resource.
	 * @throws IOException an I/O error occurs while accessing the children.
	 */
	public int getChildIndex(Object child) throws IOException {
		// Both lists are loaded so a resource index can be offset by the folder count, matching
		// getChild: resource 0 behind 3 folders gets index 3.
		checkFolderListLoaded(true);
		checkResourceListLoaded();

		if (child instanceof AbstractSearchTreeFolderBase) {
			return getSearchTreeFoldersList().indexOf(child);
		}
		if (child instanceof IResourceInfo) {
            final int resourceIndex = getResourcesList().indexOf(child);
            return resourceIndex < 0 ? -1 : getSearchTreeFoldersCount() + resourceIndex;
		}

		return -1;
	}

	public java.util.Iterator<Object> getChildren() throws IOException {
		checkFolderListLoaded(true);
		checkResourceListLoaded();
		ArrayList<Object> result = new ArrayList<Object>();
		result.addAll(getSearchTreeFoldersList());
		result.addAll(getResourcesList());

		return result.iterator();
	}
	
	/**
	 * Loading the folder list happens first even though only mManualFolders is checked.
	 */
	public boolean hasManualSubfolders() throws IOException {
		checkFolderListLoaded(true);
		if (mManualFolders != null && mManualFolders.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same filtered counts as getChild, so valid indices run from 0 to this value minus
	 * one.
	 */
	public int getChildrenCount() throws IOException {
        return getSearchTreeFoldersCount() + getResourcesCount();
	}
	
    /**
     * Counts through visitSubfolders so the quick filter is applied exactly as in the folder list.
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

    public void setQuickSearchFilter(String filter) {
    	// An empty string is treated like null, so both disable the quick filter.
    	if (filter != null && filter.length() == 0) {
    		filter = null;
    	}
        mQuickFilter = filter == null ? EMPTY_QUICK_FILTER : new QuickFilter(filter);
        mQuickSearchResources = null;
        // Only already loaded subfolders are updated here; folders added later receive the text in
        // addFolder.
        if (mSearchTreeFolders != null) {
            Iterator<AbstractSearchTreeFolderBase> it = mSearchTreeFolders.iterator();
            while (it.hasNext()) {
                AbstractSearchTreeFolderBase folder = it.next();
                folder.setQuickSearchFilter(filter);
            }
        }
    }

    /**
     * The default variant also runs the folder's query.
     */
    public void checkResourceListLoaded() throws IOException {
    	checkResourceListLoaded(true);
    }
    
    public void checkResourceListLoaded(boolean executeQuery) throws IOException {
    	// Folders load before resources, so resources are always indexed after a complete folder
    	// list.
    	checkFolderListLoaded(executeQuery);

        if (isResourceListLoaded() == false) {
            // The empty list is installed before the factory read, so addResource calls made
            // during the read find it loaded and append to it without recursing.
            ArrayList<IResourceInfo> resources = createResourceList();
            _setResources(resources);
            getFactory().read(this, getProjectName(), getId(), true);
            // Without executeQuery only the read's resources are collected; mForceEmpty suppresses
            // the query even when one is set.
            if (executeQuery) {
            	mQueryLoaded = true;
                if (mQuery != null && mForceEmpty == false) {
                    executeQueryResources(getProjectName(), getResourceType(), mQuery, resources);
                }
            }
        }
    }

    private void checkFolderListLoaded(boolean removeEmpty) throws IOException {
        if (mSearchTreeFolders == null) {
            // Assigned before any factory read so that addFolder calls made during the read append
            // to it instead of triggering another load.
            mSearchTreeFolders = createSearchTreeFolderList();

            if (mReference != null) {
                // Folders added by the read start at this index, right after the manual ones.
                final int manualCount = mSearchTreeFolders.size();
                getFactory().read(this, mReference.getFolderName().getProjectFolder(), 
                		mReference, false);
                mQueryLoaded = true;

                // The referenced folder may have children or be a resources folder
                if (mSearchTreeFolders.size() > manualCount) {
                	// The first folder added by the read is taken as the referenced root; this
                	// folder then shares its list and adopts its project, id and query.
                	AbstractSearchTreeFolderBase root = mSearchTreeFolders.get(manualCount);
                	root.checkFolderListLoaded(removeEmpty);
                	mSearchTreeFolders = root.mSearchTreeFolders;
                	mProjectName = root.mProjectName;
                	mId = root.mId;
                	mQuery = root.mQuery;
                }
            } else if (mId == null) {
                getFactory().read(this, getProjectName(), null, false);
                mQueryLoaded = true;
            } else {
                // Skips the read when setQuery already supplied the query.
                if (!mQueryLoaded) {
                    getFactory().read(this, getProjectName(), getId(), false);
                    mQueryLoaded = true;
                }
                if (mQuery != null && mQuery instanceof VirtualTreeListFilter) {
                    final VirtualTreeListFilter vt = (VirtualTreeListFilter) mQuery;
                    // The number of facet values already fixed selects the next facet; with facets
                    // [a, b, c] and one value set, facet b is expanded.
                    int currentFacetIndex = vt.getFacetValues().length;
                    String[] facets = vt.getFacets();
                    if (facets.length > currentFacetIndex) {
                        final String currentFacet = facets[currentFacetIndex];
                        // Values come back sorted by name with the folder's filters applied, so
                        // subfolders appear in collated order.
                        IFacet[] facetValues = executeFacetValuesQuery(
                                mProjectName, getResourceType(), vt, mFactory.getLocale());
                        boolean hierarchical = HierarchicalTreeBuilder
                                .isHierarchical(currentFacet);
                        if (!hierarchical) {
                            for (int i = 0; i < facetValues.length; i++) {
                                String folderName = facetValues[i].getName();
                                // Each facet value becomes a subfolder whose cloned query adds
                                // that value, so the child expands the following facet when it
                                // loads.
                                AbstractSearchTreeFolderBase fldr =
                                        mFactory.createSearchTreeFolder(mProjectName,
                                                folderName, null, new DocumentName(FolderName.EMPTY,
                                                        ""));
                                fldr.setDescription(facetValues[i].getDescription());
                                VirtualTreeListFilter subquery = (VirtualTreeListFilter) vt
                                        .clone();
                                subquery.addFacetValue(facetValues[i].getName());
                                fldr.setQuery(subquery);
                                addFolder(fldr, false);
                            }
                        } else {
                            HierarchicalTreeBuilder.buildHierarchicalTree(
                                    vt, mProjectName, mFactory, this, facetValues);
                        }
                    }
                }
            }
            // Pruning runs only with a user-defined filter and walks backwards so removals do not
            // shift folders not yet checked.
            if (removeEmpty && getUserDefinedFilter() != null) {
                for (int i = mSearchTreeFolders.size() - 1; i >= 0; i--) {
                    AbstractSearchTreeFolder folder = mSearchTreeFolders.get(i);
                    if (folder.hasResources() == false && folder.hasNonEmptySubFolders() == false) {
                        mSearchTreeFolders.remove(i);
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
        // The description is appended only when it is non-empty.
        String result = getName() + (desc != null && !StringUtilities.isEmpty(desc) 
                ? " - " + desc : "");
        return result;
    }
    
    public FolderName getBase()
    {
        return FolderName.fromProjectName(mProjectName);
    }
    
    public DocumentName getReference() {
        return mReference;
    }

    void setReference(DocumentName reference) {
        mReference = reference;
    }
    
    /**
     * Null or empty text leaves any earlier reference unchanged.
     */
    void setReference(String reference) {
    	if (reference != null && reference.length() > 0) {
    		setReference(DocumentName.fromPath(reference));
    	}
    }

	void setForceEmpty(boolean forceEmpty) {
		mForceEmpty = forceEmpty;
	}

    public ListFilter getQuery() throws IOException {
        // The definition is read lazily with folders not collected, and only once until refresh()
        // or setQuery.
        if (!mQueryLoaded) {
        	getFactory().read(this, getProjectName(), getId(), false);
        	mQueryLoaded = true;
        }

        return super.getQuery();
    }
}
