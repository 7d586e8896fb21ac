/*
 * Combines a facet filter with an optional custom ListFilter and an inherit flag into one filter.
 * The facet methods forward directly to the owned FacetsListFilter, which is created with the
 * object and replaced only by clone. Emptiness depends on both parts: the filter is empty only
 * when the facets are empty and the custom filter is absent or empty. clone copies both
 * sub-filters so a clone can be changed without affecting the original, and equals and hashCode
 * take the inherit flag and both sub-filters into account.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.Iterator;

public class VirtualTreeListFilter extends ComplexListFilter
{
    // ===========================================================================================
    // Member variables
    // ===========================================================================================

    private FacetsListFilter mFacetsFilter = new FacetsListFilter();
    /**
     * May be null, meaning no custom filter; the setter can replace it at any time.
     */
    private ListFilter mCustomFilter;
    /**
     * Starts false; it affects equals and hashCode but not isEmpty or toString.
     */
    private boolean mInherit;

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    public VirtualTreeListFilter(ListFilter customFilter)
    {
        // The given filter is stored as is, not copied, so later changes to it are visible through
        // this filter.
        mCustomFilter = customFilter;
    }

    public VirtualTreeListFilter()
    {
        this(null);
    }

    // ===========================================================================================
    // Setter and getter methods
    // ===========================================================================================

    public ListFilter getCustomFilter()
    {
        return mCustomFilter;
    }

    public void setCustomFilter(ListFilter filter)
    {
        mCustomFilter = filter;
    }

    public FacetsListFilter getFacetsFilter()
    {
        return mFacetsFilter;
    }

    public void addFacet(String name, String value)
    {
        // Delegates to the facet filter, so facets added here are visible through
        // getFacetsFilter().
        mFacetsFilter.addFacet(name, value);
    }

    public void addFacet(String name)
    {
        mFacetsFilter.addFacet(name);
    }

    public void addFacetValue(String value)
    {
        mFacetsFilter.addFacetValue(value);
    }

    public String[] getFacets()
    {
        return mFacetsFilter.getFacets();
    }

    public String[] getFacetValues()
    {
        return mFacetsFilter.getFacetValues();
    }

    public Iterator<String> getFacetsIterator()
    {
        return mFacetsFilter.getFacetsIterator();
    }

    public Iterator<String> getFacetValuesIterator()
    {
        return mFacetsFilter.getFacetValuesIterator();
    }

    @Override
    public Object clone() {
        VirtualTreeListFilter result = (VirtualTreeListFilter)super.clone();

        result.mFacetsFilter = (FacetsListFilter)mFacetsFilter.clone();
        // Copies the custom filter too; otherwise a clone and the original would share it and
        // changes to one would show in the other.
        result.mCustomFilter = mCustomFilter == null ? null : (ListFilter)mCustomFilter.clone();

        return result;
    }

    @Override
    public int hashCode() {
        int ret;

        ret = super.hashCode();
        // The flag is encoded as 1 or 0 before joining the 31-multiplier chain with both
        // sub-filters.
        ret = 31*ret + (mInherit ? 1 : 0);
        ret = 31*ret + (mCustomFilter == null ? 0 : mCustomFilter.hashCode());
        return 31*ret + (mFacetsFilter == null ? 0 : mFacetsFilter.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!super.equals(object))
            return false;

        VirtualTreeListFilter other = (VirtualTreeListFilter)object;
        if (mInherit == other.mInherit && isEqual(mCustomFilter, other.mCustomFilter))
            if (isEqual(mFacetsFilter, other.mFacetsFilter))
                return true;

        return false;
    }

    @Override
    public boolean isEmpty()
    {
        // A missing custom filter counts as empty, so with no facets a default-constructed filter
        // is empty.
        boolean isCustomFilter = mCustomFilter == null ? true : mCustomFilter.isEmpty();

        if(isCustomFilter)
            if(mFacetsFilter.isEmpty())
                return true;

        return false;
    }

    public boolean hasCustomFilter()
    {
        // Only checks for presence: an empty custom filter still returns true here, while isEmpty
        // treats it as empty.
        if(mCustomFilter != null)
            return true;
        else
            return false;
    }

    public boolean hasFacets()
    {
        return !mFacetsFilter.isEmpty();
    }

    public boolean isInherit()
    {
        return mInherit;
    }

    public void setInherit(boolean inherit)
    {
        mInherit = inherit;
    }

    public boolean containsFacet(String facet)
    {
        return mFacetsFilter.contains(facet);
    }

    @Override
    public String toString()
    {
        StringBuilder result;

        result = new StringBuilder();
        // The text is the facet filter, then a space and the custom filter if present; with
        // neither the result is an empty string.
        if(mFacetsFilter != null)
            result.append(mFacetsFilter);
        if(mCustomFilter != null) {
            if(result.length() > 0)
                result.append(' ');
            result.append(mCustomFilter);
        }

        return result.toString();
    }
}
