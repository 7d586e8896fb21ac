/*
 * Keeps an ordered list of facet names and a list of chosen values, paired by position: the i-th
 * value belongs to the i-th name, and names past the end of the value list are still undetermined.
 * Names are normalized on insert. A name given with a value is placed before the undetermined
 * names, and addFacetValue fills the first undetermined name, which is the one
 * getUndeterminedFacet returns.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;

public class FacetsListFilter extends ComplexListFilter {

    private ArrayList<String> mFacets = new ArrayList<String>();
    private ArrayList<String> mFacetValues = new ArrayList<String>();

    public FacetsListFilter() {
    }

    public void addFacet(String name, String value) {
        // Names are normalized on insert; contains() normalizes its argument the same way.
        name = PropertyListFilter.normalizePropertyKey(name);
        if (value == null) {
            mFacets.add(name);
        } else {
            int valuesSize = mFacetValues.size();
            // Inserting at the current value count places the name right after the names that
            // already have values. For example, with one name a (normalized) and no values,
            // addFacet(b, x) yields names [b, a] and values [x], so a is still the undetermined
            // name.
            mFacets.add(valuesSize, name);
            mFacetValues.add(value);
        }
    }

    public void addFacet(String name) {
        this.addFacet(name, null);
    }

    public void addFacetValue(String value) {
        // Nothing checks that an undetermined name exists; surplus values are kept, count toward
        // isFullyDetermined and are left out by toString.
        mFacetValues.add(value);
    }

    public String[] getFacets() {
        return(mFacets.toArray(new String[mFacets.size()]));
    }

    public String[] getFacetValues() {
        return(mFacetValues.toArray(new String[mFacetValues.size()]));
    }

    public Iterator<String> getFacetsIterator() {
        return(mFacets.iterator());
    }

    public Iterator<String> getFacetValuesIterator() {
        return(mFacetValues.iterator());
    }

    @Override
    public Object clone() {
        FacetsListFilter result = (FacetsListFilter) super.clone();
        // Both lists are duplicated, so adding facets to the clone leaves the original's lists
        // unchanged.
        result.mFacets = (ArrayList<String>) mFacets.clone();
        result.mFacetValues = (ArrayList<String>) mFacetValues.clone();
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = result * prime + ((mFacets == null) ? 0 : mFacets.hashCode());
        result = result * prime + ((mFacetValues == null) ? 0 : mFacetValues.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!super.equals(object)) {
            return false;
        }
        FacetsListFilter other = (FacetsListFilter)object;
        return (isEqual(mFacets, other.mFacets) && isEqual(mFacetValues, other.mFacetValues));
    }

    @Override
    public boolean isEmpty() {
        // The filter counts as empty while no value has been chosen, even if facet names are
        // present.
        return(mFacetValues.size() <= 0);
    }

    public boolean isFullyDetermined() {
        // Also true when there are no names at all, and when surplus values outnumber the names.
        return(mFacetValues.size() >= mFacets.size());
    }

    /**
     * If facet values are not fully determined then this functions returns the facet that is undetermined.
     * If all facets are fully determined then this functions returns null. If all facets are fully undetermined
     * then this function always returns the first facet.
     * @return undetermined facet or null if all facets are fully determined.
     */
    public String getUndeterminedFacet() {
        return((mFacets.size() > mFacetValues.size()) ? mFacets.get(mFacetValues.size()): null);
    }

    public boolean contains(String facet) {
        return mFacets.contains(PropertyListFilter.normalizePropertyKey(facet));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("FacetListFilter(");
        for (int i = 0; i < mFacets.size(); i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(mFacets.get(i));
            result.append("=");
            // A name that has no value yet is shown as '?'.
            if (i < mFacetValues.size()) {
                result.append(mFacetValues.get(i));
            } else {
                result.append('?');
            }
        }
        result.append(')');
        return result.toString();
    }

}
