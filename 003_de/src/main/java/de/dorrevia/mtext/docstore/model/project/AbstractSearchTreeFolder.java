package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.UserRolesListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A virtual folder containing a set of resources defined by a query.
 */
public abstract class AbstractSearchTreeFolder {
    /** Filter optionally applied to every query. */
    protected UserRolesListFilter mRolesFilter;
    
    protected Object mParent;
    private ArrayList<IResourceInfo> mResources;
    protected ListFilter mQuery;
    protected final SearchTreeFactoryBase mFactory;
    protected final String mName;
    protected String mDescription;

    /**
     * Standard constructor.
     * @param name name of the folder.
     * @param roles list of USER_ROLE values, may be null.
     */
    public AbstractSearchTreeFolder(SearchTreeFactoryBase factory, String name, String[] roles) {
        mFactory = factory;
        mName = name;
        // The constructor calls the overridable createUserRolesListFilter and
        // getUserRolesFilterType. Overrides run before subclass fields are initialised, so they
        // must not depend on them.
        mRolesFilter = createUserRolesListFilter(roles);
    }

    /**
     * A null roles array gives a filter with no roles of its own. Both branches use the type from
     * getUserRolesFilterType.
     */
    protected UserRolesListFilter createUserRolesListFilter(String[] roles) {
        UserRolesListFilter result;
        if (roles == null) {
            result = new UserRolesListFilter(getUserRolesFilterType());
        } else {
            result = new UserRolesListFilter(getUserRolesFilterType(), roles);
        }

        return result;
    }

    protected UserRolesFilterType getUserRolesFilterType() {
        return UserRolesFilterType.RESOURCE;
    }
    
    /**
     * Executes a query on this folder and fills the result into {@code resultList}.
     * @param query query filter. The additional filters of this folder are applied to it
     * before execution.
     * @param resultList list for the results.
     * @throws IOException an I/O error occurs while executing the query.
     */
    protected void executeQueryResources(String project, ResourceType resourceType, 
            ListFilter query, List resultList) throws IOException {
        // The query actually run is the one returned by applyFilters. Callers keep their own
        // reference, and the folder's query field is never reassigned here.
        query = applyFilters(query);
        getFactory().executeQueryResources(project, resourceType, query, resultList);
    }
     
    /**
     * Gets the resolved query of the parent folder if any. 
     * @return a ListFilter, or null if none assigned.
     */
    ListFilter getParentQuery() {
        if (mParent instanceof AbstractSearchTreeFolder) {
            return ((AbstractSearchTreeFolder) mParent).getResolvedQuery();
        }
        
        return null;
    }

    /**
     * Gets this folder's query including the parent query if applicable.
     * This means that the returned result does not necessarily equal the query set at 
     * this folder instance - for a virtual folder which inherits the parent query, the 
     * returned ListFilter will also contain the query of the containing folder if any.
     * @return this folder's resolved query.
     */
    ListFilter getResolvedQuery() {
        // Only an inheriting virtual filter picks up the parent's query. Because the parent
        // resolves its own query the same way, a chain of inheriting folders combines every
        // ancestor. An empty own query is replaced by the parent's, and an empty parent query
        // leaves mQuery as it is.
        if (mQuery instanceof VirtualTreeListFilter && ((VirtualTreeListFilter) mQuery)
                .isInherit()) {
            ListFilter parentQuery = getParentQuery();
            return isValidFilter(parentQuery)
            ? (isValidFilter(mQuery) ?  appendFilter(mQuery, parentQuery) : parentQuery)
            : mQuery;
        }

        return mQuery;
    }
    
    /**
     * Applies additional filters to the given query.
     * @param query query to modify, may be a VirtualTreeListFilter.
     * @return modified query, possibly identical to given {@code query}.
     */
    private ListFilter applyFilters(ListFilter query) {
        ListFilter result; 
        
        // setCustomFilter is applied to the result of clone(), not to the passed query. The
        // folder's stored mQuery is what checkResourceListLoaded hands in here.
        if (query instanceof VirtualTreeListFilter) {
            result = (ListFilter) query.clone();
            VirtualTreeListFilter virtual = (VirtualTreeListFilter) result;
            ListFilter custom = virtual.getCustomFilter();

            // This uses the parent's resolved query rather than getResolvedQuery. The folder's own
            // part is already the custom filter, so the order here is parent first, then custom.
            if (virtual.isInherit()) {
                ListFilter parentQuery = getParentQuery();
                if (isValidFilter(parentQuery)) {
                    custom = isValidFilter(custom) ? appendFilter(parentQuery, custom) : parentQuery;
                }
            }

            // For virtual filters the user and role filters go into the custom filter, not around
            // the virtual wrapper. The result is therefore still a VirtualTreeListFilter.
            custom = applyAdditionalFilters(custom);
            virtual.setCustomFilter(custom);
        } else {
            result = applyAdditionalFilters(query);
        }
        
        return result;
    }
        
    /**
     * Applies additional filters to the given query.
     * @param filter query where the filters are applied.
     * @return a list filter based on the original query and the additional filters.
     */
    protected ListFilter applyAdditionalFilters(ListFilter filter) {
        // The order is the given filter, then the user filter, then the roles filter. An empty or
        // null step is replaced rather than ANDed. With no user filter, no roles filter and a null
        // input, null is returned.
        ListFilter result = filter;
        ListFilter userFilter = getUserDefinedFilter();
        
        if (userFilter != null) {
            // The combined filter holds the clone, not the instance returned by
            // getUserDefinedFilter.
            userFilter = (ListFilter) userFilter.clone();
            result = isValidFilter(result) ? appendFilter(result, userFilter) : userFilter;
        }
        
        if (mRolesFilter != null) {
            // The same mRolesFilter instance is placed into every query this folder builds.
            result = isValidFilter(result) ? appendFilter(result, mRolesFilter) : mRolesFilter;
        }
        
        return result;
    }
    
    /**
     * Null and empty filters are treated alike, meaning "no restriction".
     */
    private boolean isValidFilter(ListFilter filter) {
        if (filter == null) {
            return false;
        }
        
        return !filter.isEmpty();
    }

    /**
     * Appends {@code additional} to {@code original} by making an AndListFilter out of them.
     * @param original set of ANDed filters, or a single filter.
     * @param additional filter to add.
     * @return a new list filter in the form ({@code original}) && ({@code additional}).
     */
    protected ListFilter appendFilter(ListFilter original, ListFilter additional) {
        // ANDing onto an existing AndListFilter extends its list instead of nesting it. For
        // example, (A && B) plus C gives A && B && C rather than (A && B) && C.
        if (original instanceof AndListFilter) {
            return ((AndListFilter) original).cloneAndAdd(additional);
        } else {
            return new AndListFilter(new ListFilter[]{original, additional});
        }
    }

    /**
     * Executes a query on this folder to find all facets with their parameters.
     * @param projectName name of the project for which the query is executed.
     * @param query query filter. It is a VirtualTreeListFilter.
     * @return the array of facet values which correspond to the query filter, sorted by name.
     * @throws IOException an I/O error occurs while executing the query.
     */
    protected IFacet[] executeFacetValuesQuery(String projectName, ResourceType resourceType,
            VirtualTreeListFilter query, Locale locale) throws IOException {
        // The cast holds because applyFilters returns the clone of a virtual input. The query must
        // not be null: a null input would not be a VirtualTreeListFilter, and the cast could fail.
        query = (VirtualTreeListFilter) applyFilters(query);
        IFacet[] result = getFactory().getFacetValues(projectName, resourceType, query, locale);
        // The sort is in place, using locale-aware collation and the default locale when none is
        // given. The collator is created once per sort, not once per comparison.
        Arrays.sort(result, new Comparator() {
            final Collator collator;
            {
                collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
            }

            public int compare(Object o1, Object o2) {
                String name1 = ((IFacet) o1).getName();
                String name2 = ((IFacet) o2).getName();
                return collator.compare(name1, name2);
            }
        });
        
        return result;
    }

    /**
     * Gets an optional user defined filter.
     * @return a ListFilter, or null if none.
     */
    public ListFilter getUserDefinedFilter() {
        // Null means no user filter. A non-null value also turns on the removal of empty
        // subfolders in AbstractSearchTreeFolderBase.checkFolderListLoaded.
        return null;
    }

    public SearchTreeFactoryBase getFactory() {
        return mFactory;
    }

    /**
     * A null resource list means "not loaded yet". The list is loaded lazily and reset by
     * _setResources(null).
     */
    public boolean isResourceListLoaded() {
        if (mResources != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the name of this search node.
     * @return this object's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the query associated with this node.
     * @return the query associated with this node, may be null.
     * @throws IOException if an I/O error occurs while the node is being loaded.
     */
    public ListFilter getQuery() throws IOException {
        return mQuery;
    }

    /**
     * Gets a description for this search node.
     * @return this object's description, may be null.
     */
    public String getDescription() {
        return mDescription;
    }
    
    public void setDescription(String description) {
        mDescription = description;
    }

    protected final ArrayList<IResourceInfo> _getResources() {
        return mResources;
    }

    protected void _setResources(ArrayList<IResourceInfo> value) {
        mResources = value;
    }

    /**
     * Tests whether this folder is empty, i.e. it contains no resources and either no
     * manual subfolders or only empty subfolders.
     * @return true iff the folder is considered empty; also true if reading fails. 
     */
    public boolean isEmpty() {
        // Resources are checked first. Without manual subfolders the folder counts as empty even
        // if query-generated subfolders exist.
        try {
            if (hasResources()) {
                return false;
            }
            if (!hasManualSubfolders()) {
                return true;
            }
            return !hasNonEmptySubFolders();
        } catch (IOException e) {
            Debug.reportException("Error reading template tree, node " + getName(), e);
            // A read error is reported and the folder is treated as empty, so callers never see
            // the IOException.
            return true;
        }
    }

    public boolean isResourcesEmpty() {
        try {
            return !hasResources();
        } catch (IOException e) {
            Debug.reportException("Error reading template tree, node " + getName(), e);
            return true;
        }
    }

    /**
     * Checks whether this folder contains resources. For this,
     * a query must be executed because resources may be added manually or not at all.
     * @return true iff there is at least one resource in this folder.
     * @throws IOException an I/O error occurs while listing the resources. 
     */
    public abstract boolean hasResources() throws IOException;
    
    /**
     * Checks whether this folder contains subfolders. 
     * @return true iff there is at least one subfolder.
     * @throws IOException an I/O error occurs while determining the children. 
     */
    public abstract boolean hasSubFolders() throws IOException;
    
    /**
     * Checks whether this folder contains any non-empty subfolder.
     * Empty folders are defined by having neither sub-folders nor resources.
     * @return true iff there is at least one non-empty subfolder.
     * @throws IOException an I/O error occurs while determining the children. 
     */
    public abstract boolean hasNonEmptySubFolders() throws IOException;
    
    /**
     * Checks whether this folder has manually assigned subfolders. 
     * @return true iff subfolders are manually assigned.
     * @throws IOException an I/O error occurs while inspecting the manual folders. 
     */
    public abstract boolean hasManualSubfolders() throws IOException;
    
    public boolean isSubFoldersEmpty() {
        try {
            return !hasSubFolders();
        } catch (IOException e) {
            Debug.reportException("Error reading template tree, node " + getName(), e);
            return true;
        }
    }
    
    /**
     * Tests whether this folder contains any resources or manual subfolders.
     * @return true iff there is at least one resource, or there are manual subfolders
     * and at least one subfolder.
     * @throws IOException an I/O error occurs while inspecting the children. 
     */
    public boolean hasChildren() throws IOException {
        if (hasResources()) {
            return true;
        }
        // Subfolders only count as children when manual subfolders exist.
        if (hasManualSubfolders() && hasSubFolders()) {
            return true;
        }
        return false;
    }
}
