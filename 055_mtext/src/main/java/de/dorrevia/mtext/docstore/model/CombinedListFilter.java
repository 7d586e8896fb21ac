/*
 * Base for filters built from an ordered list of subfilters; subclasses choose the joining word
 * through toString(String). Null subfilters are never stored, the list can be edited in place, and
 * cloneAndAdd extends a copy instead.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CombinedListFilter extends ComplexListFilter
{
    private ArrayList<ListFilter> mConditions = new ArrayList<ListFilter>();

    public CombinedListFilter(ListFilter[] conditions)
    {
        if (conditions != null)
        {
            for (int index = 0; index < conditions.length; index++)
            {
                add(conditions[index]);
            }
        }
    }

    public CombinedListFilter(Iterator<ListFilter> conditions)
    {
        if (conditions != null)
        {
            while (conditions.hasNext())
            {
                add(conditions.next());
            }
        }
    }

    public int size()
    {
        return mConditions.size();
    }

    public ListFilter get(int index)
    {
        return mConditions.get(index);
    }

    /**
     * Null values are ignored, so the constructors and both add methods never put null into the
     * list.
     */
    public void add(ListFilter value)
    {
        if (value != null)
        {
            mConditions.add(value);
        }
    }

    public void add(int index, ListFilter value)
    {
        if (value != null)
        {
            mConditions.add(index, value);
        }
    }

    public CombinedListFilter cloneAndAdd(ListFilter value)
    {
        // clone copies the list itself, so adding here leaves the original filter unchanged; the
        // subfilter objects are shared by both.
        CombinedListFilter result = (CombinedListFilter) clone();
        result.add(value);
        return result;
    }

    public void remove(int index)
    {
        mConditions.remove(index);
    }

    public Iterator<ListFilter> subfilters()
    {
        return mConditions.iterator();
    }

    @Override
    public Object clone()
    {
        CombinedListFilter result = (CombinedListFilter) super.clone();
        // Copying the list keeps a clone's add and remove calls from affecting the source filter.
        result.mConditions = (ArrayList<ListFilter>) mConditions.clone();
        return result;
    }

    @Override
    public int hashCode()
    {
        int parent = super.hashCode();
        return parent * 31 + (mConditions == null ? 0 : mConditions.hashCode());
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        CombinedListFilter other = (CombinedListFilter) object;
        return isEqual(mConditions, other.mConditions);
    }

    @Override
    public boolean isEmpty()
    {
        // A filter with no subfilters, or whose subfilters are all empty, counts as empty.
        Iterator<ListFilter> filters = subfilters();
        while (filters.hasNext())
        {
            ListFilter filter = filters.next();
            if (!filter.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Wraps each subfilter in parentheses and puts operator between them; subfilters A and B with
     * " and " give "combined filter (A) and (B)".
     */
    public String toString(String operator)
    {
        StringBuffer result = new StringBuffer("combined filter ");
        Iterator subfilters = subfilters();
        while (subfilters.hasNext())
        {
            result.append("(");
            result.append(subfilters.next().toString());
            result.append(")");
            if (subfilters.hasNext())
                result.append(operator);
        }
        return result.toString();
    }
}
