package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Facets and values are matched by position: value i belongs to facet i. Facets that have a value
 * always come before facets still waiting for one.
 */
public class FacetsListFilter extends ComplexListFilter
{
    /**
     * Facet list in user defined order
     */
    private ArrayList<String> mFacets = new ArrayList<String>();

    /**
     * Values must be added incrementally starting with the value for the first facet, etc.; empty list if no values have been specified.
     */
    private ArrayList<String> mFacetValues = new ArrayList<String>();

    public FacetsListFilter()
    {
    }

    public void addFacet(String name, String value)
    {
        // Names are stored in normalized form, so any lookup has to use the normalized form as
        // well.
        String cooked = PropertyListFilter.normalizePropertyKey(name);
        if (value == null)
            mFacets.add(cooked);
        else
        {
            int valuesSize = mFacetValues.size();
            // Inserting at the current value count places the new valued facet right after the
            // other valued ones. Example: addFacet("a") then addFacet("b", "x") gives facets [b,
            // a] and values [x].
            mFacets.add(valuesSize, cooked);
            mFacetValues.add(value);
        }
    }

    public void addFacet(String name)
    {
        addFacet(name, null);
    }

    /**
     * Supplies the value for the first undetermined facet, i.e. the facet at index
     * getFacetValues().length.
     */
    public void addFacetValue(String value)
    {
        mFacetValues.add(value);
    }

    /**
     * The returned array always contains all requested facets.
     */
    public String[] getFacets()
    {
        return mFacets.toArray(new String[mFacets.size()]);
    }

    public String[] getFacetValues()
    {
        return mFacetValues.toArray(new String[mFacetValues.size()]);
    }

    public Iterator<String> getFacetsIterator()
    {
        return mFacets.iterator();
    }

    public Iterator<String> getFacetValuesIterator()
    {
        return mFacetValues.iterator();
    }

    @Override
    public Object clone()
    {
        // Both lists are copied so that the clone and the original can be extended independently.
        FacetsListFilter result = (FacetsListFilter)super.clone();
        result.mFacets = (ArrayList<String>)mFacets.clone();
        result.mFacetValues = (ArrayList<String>)mFacetValues.clone();

        return result;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = result * 31 + (mFacets == null ? 0 : mFacets.hashCode());
        result = result * 31 + (mFacetValues == null ? 0 : mFacetValues.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;

        FacetsListFilter other = (FacetsListFilter)object;
        if (isEqual(mFacets, other.mFacets) && isEqual(mFacetValues, other.mFacetValues))
            return true;

        return false;
    }

    @Override
    public boolean isEmpty()
    {
        // Empty means no facet values, even when facets have been requested.
        if (mFacetValues.size() <= 0)
            return true;

        return false;
    }

    /**
     * Determines whether all facet values have determined, i.e. the number of specified values is equal or greater then the number of specified
     * facets.
     */
    public boolean isFullyDetermined()
    {
        if (mFacetValues.size() >= mFacets.size())
            return true;
        else
            return false;
    }

    /**
     * Yields the first undetermined facet field or null if all values have been specified.
     */
    public String getUndeterminedFacet()
    {
        // Example: facets [a, b, c] with values [x] yields b.
        return mFacets.size() > mFacetValues.size() ? mFacets.get(mFacetValues.size()) : null;
    }

    /**
     * Checks whether the specified facet is part of the filter.
     */
    public boolean contains(String facet)
    {
        return mFacets.contains(PropertyListFilter.normalizePropertyKey(facet));
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("FacetListFilter(");
        for (int i = 0; i < mFacets.size(); i++)
        {
            if (i > 0)
                result.append(',');
            result.append(mFacets.get(i));
            result.append("=");
            // A facet without a value prints as "?".
            if (i < mFacetValues.size())
                result.append(mFacetValues.get(i));
            else
                result.append('?');
        }
        result.append(')');

        return result.toString();
    }
}
