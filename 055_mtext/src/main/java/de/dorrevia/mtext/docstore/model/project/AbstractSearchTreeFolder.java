/*
 * Base for search tree nodes whose content comes from queries run through a factory. Each folder
 * holds its own query, a roles filter built in the constructor and a resource list that stays null
 * until loaded. Before any resource or facet query runs, applyFilters merges in the parent's
 * resolved query when the query is an inheriting VirtualTreeListFilter, then ANDs in an optional
 * user-defined filter and the roles filter. Facet values are sorted by locale collation. The
 * emptiness checks wrap the abstract has* methods, report I/O errors and treat the node as empty.
 */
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

abstract public class AbstractSearchTreeFolder {

    /**
     * Parent node; getParentQuery uses it only when it is an AbstractSearchTreeFolder, so any
     * other parent contributes no query.
     */
    protected Object mParent;
    /**
     * Null means not loaded yet; isResourceListLoaded tests exactly that.
     */
    private ArrayList<IResourceInfo> mResources;
    protected ListFilter mQuery;
    /**
     * applyAdditionalFilters appends this last to every query, so role restrictions always apply
     * on top of the folder's own conditions.
     */
    protected UserRolesListFilter mRolesFilter;
    protected final SearchTreeFactoryBase mFactory;
    protected final String mName;
    protected String mDescription;

    public AbstractSearchTreeFolder(SearchTreeFactoryBase factory, String name, String userRoles[]) {
        mFactory = factory;
        mName = name;
        mRolesFilter = createUserRolesListFilter(userRoles);

    }

    /**
     * Null roles select the one-argument constructor; otherwise the array is passed on. The filter
     * type comes from the overridable getUserRolesFilterType.
     */
    protected UserRolesListFilter createUserRolesListFilter(String userRoles[]) {
        var result = userRoles == null ?
                new UserRolesListFilter(getUserRolesFilterType()) :
                new UserRolesListFilter(getUserRolesFilterType(), userRoles);
         return result;
    }

    protected UserRolesFilterType getUserRolesFilterType() {
        return UserRolesFilterType.RESOURCE;
    }


    /**
     * The query is not run as given: applyFilters first adds parent, user and role filters, then
     * the factory fills result.
     */
    protected void executeQueryResources(String project, ResourceType resourceType, ListFilter query, List result) throws IOException {
        query = applyFilters(query);
        getFactory().executeQueryResources(project, resourceType, query, result);
    }

    /**
     * Returns null when there is no parent or the parent is not a folder of this type.
     */
    ListFilter getParentQuery() {
        if (mParent instanceof AbstractSearchTreeFolder) {
            return ((AbstractSearchTreeFolder) mParent).getResolvedQuery();
        }
        return null;
    }

    /**
     * Recurses upward through getParentQuery. Only an inheriting VirtualTreeListFilter merges: an
     * invalid parent query gives the own query, an empty own query gives the parent's, and
     * otherwise the result is AND(own, parent) in that order.
     */
    ListFilter getResolvedQuery() {
        if (mQuery instanceof VirtualTreeListFilter && ((VirtualTreeListFilter) mQuery).isInherit()) {
            ListFilter parentQuery;
            parentQuery = getParentQuery();
            if (isValidFilter(parentQuery)) {
                return isValidFilter(mQuery) ? appendFilter(mQuery, parentQuery) : parentQuery;
            } else {
                return mQuery;
            }
        } else {
            return mQuery;
        }
    }

    /**
     * Inherited conditions are combined here in the order (parent, custom), the reverse of
     * getResolvedQuery. Additional filters go into the custom part of a virtual filter, and
     * straight onto any other filter.
     */
    private ListFilter applyFilters(ListFilter query) {

        ListFilter result;

        if (query instanceof VirtualTreeListFilter) {
            // The clone matters because setCustomFilter below changes the object. Without it, the
            // folder's stored query would gain parent and role filters again on every call.
            result = (ListFilter) query.clone();

            VirtualTreeListFilter virtual = (VirtualTreeListFilter) result;
            ListFilter custom;
            custom = virtual.getCustomFilter();

            if (virtual.isInherit()) {
                ListFilter parentQuery;
                parentQuery = getParentQuery();
                if (isValidFilter(parentQuery)) {
                    custom = isValidFilter(custom) ? appendFilter(parentQuery, custom) : parentQuery;
                }
            }

            custom = applyAdditionalFilters(custom);

            virtual.setCustomFilter(custom);

        } else {

            result = applyAdditionalFilters(query);

        }

        return result;

    }

    /**
     * For a filter F, user filter U and roles R the result is AND(F, U-copy), and then R is added
     * through appendFilter. A null or empty F starts the chain with the user filter alone.
     */
    protected ListFilter applyAdditionalFilters(ListFilter filter) {

        ListFilter additionalUserFilter = getUserDefinedFilter();
        ListFilter result = filter;

        if (additionalUserFilter != null) {
            // The combined filter gets its own copy, not the object that getUserDefinedFilter
            // returned.
            additionalUserFilter = (ListFilter) additionalUserFilter.clone();
            result = isValidFilter(result) ? appendFilter(result, additionalUserFilter) : additionalUserFilter;
        }

        if (mRolesFilter != null) {
            result = isValidFilter(result) ? appendFilter(result, mRolesFilter) : mRolesFilter;
        }
        return result;

    }

    /**
     * Null here means no extra filter. A non-null result also turns on the empty-folder cleanup in
     * AbstractSearchTreeFolderBase.checkFolderListLoaded.
     */
    public ListFilter getUserDefinedFilter() {
        return null;
    }

    /**
     * Null and empty filters both count as invalid, so callers skip them instead of ANDing them
     * in.
     */
    private boolean isValidFilter(ListFilter cf) {
        if (cf == null) {
            return false;
        }
        return !cf.isEmpty();
    }

    /**
     * An existing AND gets cf2 through cloneAndAdd instead of nesting. Otherwise a new two-element
     * AND is built in the order cf1, cf2.
     */
    protected ListFilter appendFilter(ListFilter cf1, ListFilter cf2) {
        if (cf1 instanceof AndListFilter) {
            return ((AndListFilter) cf1).cloneAndAdd(cf2);
        } else {
            return new AndListFilter(new ListFilter[]{cf1, cf2});
        }
    }

    protected IFacet[] executeFacetValuesQuery(String projectName, ResourceType resourceType, VirtualTreeListFilter query, Locale locale) throws IOException {

        query = (VirtualTreeListFilter) applyFilters(query);
        IFacet[] result = getFactory().getFacetValues(projectName, resourceType, query, locale);
        // sort facet values by name using the locale's collation
        Arrays.sort(result, new Comparator() {
            // A null locale falls back to the JVM default. The collator is created once per sort,
            // not once per comparison.
            final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);

            public int compare(Object f1, Object f2) {
                String facet1 = ((IFacet) f1).getName();
                String facet2 = ((IFacet) f2).getName();

                return collator.compare(facet1, facet2);

            }
        });

        return result;

    }

    public SearchTreeFactoryBase getFactory() {
        return mFactory;
    }

    public boolean isResourceListLoaded() {
        return mResources != null;
    }

    public String getName() {
        return mName;
    }

    public ListFilter getQuery() throws IOException {
        return mQuery;
    }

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
     * Resources make the node non-empty. With no manual subfolders it counts as empty even if
     * generated subfolders exist; otherwise it is empty only if every subfolder is empty. An
     * IOException is reported and the node is treated as empty.
     */
    public boolean isEmpty() {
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

    abstract public boolean hasResources() throws IOException;

    abstract public boolean hasSubFolders() throws IOException;

    abstract public boolean hasNonEmptySubFolders() throws IOException;

    abstract public boolean hasManualSubfolders() throws IOException;

    public boolean isSubFoldersEmpty() {
        try {
            return !hasSubFolders();
        } catch (IOException e) {
            Debug.reportException("Error reading template tree, node " + getName(), e);
            return true;
        }
    }

    /**
     * Resources alone are enough; subfolders count only when manual subfolders exist.
     */
    public boolean hasChildren() throws IOException {

        if (hasResources()) {
            return true;
        }

        return hasManualSubfolders() && hasSubFolders();

    }
}
