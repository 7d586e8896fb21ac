/*
 * Filters on one named property whose value must be among a list of strings, under an optional
 * query mode. The values live in one mutable list. Each constructor fills it in the given order,
 * and addValue and removeValue change it later. toFilterString renders the name, the mode suffix
 * from PropertyFilter and then the values in that same order, each written by
 * StringFilter.valueToFilterString. clone gives the copy its own list, so value changes on either
 * instance do not reach the other.
 */
package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link PropertyFilter} that matches a property against a list of values.
 *
 */
public class PropertyMultiFilter extends PropertyFilter {

    /**
     * Keeps insertion order and does not reject duplicates or nulls; equals, hashCode and both
     * string forms all depend on this list.
     */
    private List<String> mValues = new ArrayList<>();

    public PropertyMultiFilter(String name, PropertyFilter.FilterMode mode, String[] values) {
        super(name, mode);

        // Copies the elements, not the array, so later changes to the caller's array do not affect
        // the filter.
        for (String value : values) {
            mValues.add(value);
        }
    }

    public PropertyMultiFilter(String name, PropertyFilter.FilterMode mode, Iterator<String> values) {
        super(name, mode);

        // Drains the caller's iterator, which is exhausted afterwards.
        while (values.hasNext()) {
            mValues.add(values.next());
        }
    }

    public PropertyMultiFilter(String name, PropertyFilter.FilterMode mode, List<String> values) {
        this(name, mode, values.iterator());
    }

    public PropertyMultiFilter(String name, String[] values) {
        this(name, null, values);
    }

    public PropertyMultiFilter(String name, Iterator<String> values) {
        this(name, null, values);
    }

    public PropertyMultiFilter(String name, List<String> values) {
        this(name, null, values.iterator());
    }

    /**
     * Starts with an empty value list; with no mode, toFilterString then yields "(name in ())".
     */
    public PropertyMultiFilter(String name, PropertyFilter.FilterMode mode) {
        super(name, mode);
    }

    public PropertyMultiFilter(String name) {
        // The cast picks the mode constructor over the array, iterator and list overloads, which a
        // bare null would make ambiguous.
        this(name, (PropertyFilter.FilterMode) null);
    }

    /**
     * Returns the number of filter values.
     *
     * @return number of values
     */
    public int valuesCount() {
        return mValues.size();
    }

    /**
     * Index follows insertion order; an index outside 0 to valuesCount()-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public String getValue(int index) {
        return mValues.get(index);
    }

    public void addValue(String value) {
        mValues.add(value);
    }

    public void removeValue(int index) {
        // Removes by position, since the argument is an int, and shifts later values down by one.
        mValues.remove(index);
    }

    public Iterator<String> getValues() {
        return mValues.iterator();
    }

    public String[] getValuesArray() {
        String[] array = new String[mValues.size()];
        return mValues.toArray(array);
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        PropertyMultiFilter result = (PropertyMultiFilter)super.clone();
        // Gives the clone its own list, so adding or removing values on one filter leaves the
        // other unchanged.
        result.mValues = new ArrayList<>(mValues);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int parent = super.hashCode();
        // The list hash depends on element order, so the same values in another order usually hash
        // differently.
        return parent * 31 + (mValues == null ? 0 : mValues.hashCode());
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!super.equals(object)) {
            return false;
        }
        PropertyMultiFilter other = (PropertyMultiFilter)object;
        return isEqual(mValues, other.mValues);
    }

    /**
     * Returns a Java representation of the filter.
     * @return string representation
     */
    @Override
    public String toString() {
        // For name "status", values a and b and no mode this gives: property filter 'status in
        // 'a','b'' (using default query mode).
        StringBuilder result = new StringBuilder();
        result.append("property filter '");
        result.append(getName());
        result.append(" in ");

        Iterator<String> values = getValues();
        while (values.hasNext()) {
            result.append("'");
            result.append(values.next());
            result.append("'");

            // Puts a comma only between values, never after the last one.
            if (values.hasNext()) {
                result.append(",");
            }
        }

        result.append("' (using ");
        result.append(PropertyFilter.FilterMode.toString(getMode()));
        result.append(")");

        return result.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toFilterString() {
        // For name "status", mode IS_IN and two values this gives "(status [IN] in (", then both
        // values as StringFilter writes them separated by a comma, then "))".
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append(getName());
        sb.append(modeToFilterString());
        sb.append(' ');
        sb.append("in");
        sb.append(" (");
        // The first flag suppresses the comma before the leading value.
        boolean first = true;
        for (String value : mValues) {
            if (!first) {
                sb.append(',');
            }
            else {
                first = false;
            }
            StringFilter.valueToFilterString(sb, value);
        }
        sb.append("))");
        String result = sb.toString();
        return result;
    }
}
