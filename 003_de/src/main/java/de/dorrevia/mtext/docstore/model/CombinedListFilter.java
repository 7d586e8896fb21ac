/*
 * An abstract list filter holding an ordered list of sub-filters; subclasses supply the joining
 * operator through toString(String). Both constructors treat a null source as no conditions, and
 * add silently drops null conditions. clone gives the copy its own list, so cloneAndAdd leaves the
 * original unchanged. isEmpty is true when every sub-filter is empty, including when there are
 * none.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CombinedListFilter extends ComplexListFilter {
    private ArrayList<ListFilter> mConditions = new ArrayList<>();

    /**
     * A null array yields no conditions; null elements are skipped by add.
     */
    public CombinedListFilter(ListFilter[] conditions) {
        if (conditions != null) {
            for (int index = 0; index < conditions.length; index++)
                add(conditions[index]);
        }
    }

    public CombinedListFilter(Iterator<ListFilter> conditions) {
        if (conditions != null) {
            while (conditions.hasNext())
                add(conditions.next());
        }
    }

    public int size() {
        return mConditions.size();
    }

    public ListFilter get(int index) {
        return mConditions.get(index);
    }

    public void add(ListFilter value) {
        if (value != null)
            mConditions.add(value);
    }

    public void add(int index, ListFilter value) {
        if (value != null)
            mConditions.add(index, value);
    }

    public CombinedListFilter cloneAndAdd(ListFilter value) {
        // The clone and this filter share the sub-filter objects, but only the clone's list gains
        // the new one.
        CombinedListFilter result = (CombinedListFilter) clone();
        result.add(value);
        return result;
    }

    public void remove(int index) {
        mConditions.remove(index);
    }

    public Iterator<ListFilter> subfilters() {
        return mConditions.iterator();
    }

    public Object clone() {
        CombinedListFilter result = (CombinedListFilter) super.clone();
        // ArrayList.clone is shallow: the list is new, but the ListFilter elements are the same
        // objects.
        result.mConditions = (ArrayList<ListFilter>) mConditions.clone();
        return result;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mConditions == null) ? 0 : mConditions.hashCode());
        return result;
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        CombinedListFilter other = (CombinedListFilter) object;
        return isEqual(mConditions, other.mConditions);
    }

    public boolean isEmpty() {
        // Returns true for a filter with no sub-filters, since the loop never runs.
        for (Iterator sub = subfilters(); sub.hasNext(); ) {
            if (!((ListFilter) sub.next()).isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Example: sub-filters A and B with operator " AND " give "combined filter (A) AND (B)"; no
     * operator follows the last one.
     */
    public String toString(String operator) {
        StringBuffer result = new StringBuffer("combined filter ");
        for (Iterator subfilters = subfilters(); subfilters.hasNext(); ) {
            result.append("(");
            result.append(((ListFilter) subfilters.next()).toString());
            result.append(")");
            if (subfilters.hasNext())
                result.append(operator);
        }
        return result.toString();
    }
}
