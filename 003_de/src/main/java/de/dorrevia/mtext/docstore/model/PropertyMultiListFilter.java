/*
 * Holds a property filter that matches a property against an ordered list of string values. Each
 * constructor copies the supplied values into a private list, and the getters and mutators operate
 * on that list. The list decides isEmpty, takes part in hashCode and equals after the base class's
 * name and mode, and is copied on clone so a clone can be changed independently. Constructors
 * without a mode leave it null, the default mode.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PropertyMultiListFilter extends PropertyListFilter
{
    // ===========================================================================================
    // Member variables
    // ===========================================================================================

    private ArrayList<String> mValues = new ArrayList<String>();

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    public PropertyMultiListFilter(String name)
    {
        super(name);
    }

    public PropertyMultiListFilter(String name, String[] values)
    {
        super(name);
        // Copies element by element, so later changes to the caller's array do not affect the
        // filter; a null array throws NullPointerException.
        for(String value : values)
            mValues.add(value);
    }

    public PropertyMultiListFilter(String name, Iterator<String> values)
    {
        super(name);
        // Drains the iterator, leaving it exhausted for the caller.
        while(values.hasNext())
            mValues.add(values.next());
    }

    public PropertyMultiListFilter(String name, List<String> values)
    {
        // Copies the list through its iterator, so the filter does not share the caller's list.
        this(name, values.iterator());
    }

    public PropertyMultiListFilter(String name, FilterMode mode)
    {
        super(name, mode);
    }

    public PropertyMultiListFilter(String name, FilterMode mode, String[] values)
    {
        super(name, mode);
        for(String value : values)
            mValues.add(value);
    }

    public PropertyMultiListFilter(String name, FilterMode mode, Iterator<String> values)
    {
        super(name, mode);
        while(values.hasNext())
            mValues.add(values.next());
    }

    public PropertyMultiListFilter(String name, FilterMode mode, List<String> values)
    {
        this(name, mode, values.iterator());
    }

    // ===========================================================================================
    // Setter and getter methods
    // ===========================================================================================

    public int valuesCount()
    {
        return mValues.size();
    }

    public String getValue(int index)
    {
        return mValues.get(index);
    }

    public void addValue(String value)
    {
        mValues.add(value);
    }

    public void addValue(int index, String value)
    {
        // Inserts at the position and shifts later values; index must be between 0 and
        // valuesCount(), otherwise IndexOutOfBoundsException.
        mValues.add(index, value);
    }

    public void removeValue(int index)
    {
        mValues.remove(index);
    }

    public Iterator<String> getValues()
    {
        // Iterates the internal list directly, so calling remove() on this iterator removes values
        // from the filter.
        return mValues.iterator();
    }

    public String[] getValuesArray()
    {
        // Returns a fresh array each call; changing it does not change the filter.
        return mValues.toArray(new String[mValues.size()]);
    }

    @Override
    public Object clone() {
        PropertyMultiListFilter result = (PropertyMultiListFilter)super.clone();

        // Copies the list itself but shares the string elements, which are immutable; without this
        // copy, adding a value to the clone would also change the original.
        result.mValues = (ArrayList<String>)mValues.clone();

        return result;
    }

    @Override
    public int hashCode() {
        int ret;

        ret = super.hashCode();
        return 31*ret + (mValues == null ? 0 : mValues.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if(this == object)
            return true;

        if(!super.equals(object))
            return false;

        PropertyMultiListFilter other = (PropertyMultiListFilter)object;
        // List equality is order-sensitive and counts duplicates, so ["a","b"] and ["b","a"] are
        // different filters.
        return isEqual(mValues, other.mValues);
    }

    @Override
    public boolean isEmpty()
    {
        // Only the values decide emptiness; a name or mode alone does not make the filter
        // non-empty.
        return mValues.isEmpty();
    }

    @Override
    public String toString()
    {
        StringBuilder ret;

        // Example: name "A", values x and y, no mode gives "property filter 'A in 'x', 'y'' (using
        // default query mode)"; with no values it gives "property filter 'A in ' (using default
        // query mode)".
        ret = new StringBuilder("property filter '");
        ret.append(getName());
        ret.append(" in ");
        Iterator<String> values = getValues();
        while(values.hasNext()) {
            ret.append("'");
            ret.append(values.next());
            ret.append("'");
            if (values.hasNext())
                ret.append(", ");
        }
        ret.append("' (using ");
        ret.append(FilterMode.toString(getMode()));
        ret.append(')');
        return ret.toString();
    }
}
