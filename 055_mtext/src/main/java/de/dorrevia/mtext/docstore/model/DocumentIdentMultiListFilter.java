/*
 * Filters on document IDs by holding an ordered list of Long values, which may contain duplicates.
 * The list can be built from an array, an iterator or a list and then edited by index. clone,
 * equals and hashCode extend the parent's versions with that list, and toString prints the values
 * comma-separated.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentIdentMultiListFilter extends DocumentIdentListFilter {
    private ArrayList<Long> mValues = new ArrayList<Long>();

    public DocumentIdentMultiListFilter() {
    }

    public DocumentIdentMultiListFilter(long[] values) {
        for (long value : values) {
            mValues.add(value);
        }
    }

    /**
     * The iterator constructor.
     * @param values the values to be contained in this created instance.
     *        The iterator must not be null; null values are skipped.
     */
    public DocumentIdentMultiListFilter(Iterator<Long> values) {
        // Consumes the iterator to its end and skips null elements, so the input [3, null, 5]
        // gives the values 3 and 5.
        while (values.hasNext()) {
            final Long value = values.next();
            if (null != value) {
                mValues.add(value);
            }
        }
    }

    /**
     * List Constructor.
     * @param values the values
     */
    public DocumentIdentMultiListFilter(List<Long> values) {
        this(values.iterator());
    }

    public int valuesCount() {
        return mValues.size();
    }

    public long getValue(int index) {
        // Unboxes the Long at that position. An index outside 0..valuesCount()-1 throws
        // IndexOutOfBoundsException.
        return mValues.get(index);
    }

    public void addValue(long value) {
        mValues.add(value);
    }

    public void addValue(int index, long value) {
        mValues.add(index, value);
    }

    /**
     * Removes by position: the int parameter selects ArrayList.remove(int), not removal of a
     * matching value.
     */
    public void removeValue(int index) {
        mValues.remove(index);
    }

    public Iterator<Long> getValues() {
        return mValues.iterator();
    }

    public long[] getValuesArray() {
        long result[] = new long[mValues.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = getValue(index);
        }
        return result;
    }

    public Object clone() {
        DocumentIdentMultiListFilter result = (DocumentIdentMultiListFilter)super.clone();
        // Copies the list so that adding to or removing from the clone does not change this
        // filter. The Long elements are shared, which needs no copy because Long is immutable.
        result.mValues = (ArrayList)mValues.clone();
        return result;
    }

    public int hashCode() {
        int parent = super.hashCode();

        return parent * 31 + (null == mValues ? 0 : mValues.hashCode());
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!super.equals(object)) {
            return false;
        }

        DocumentIdentMultiListFilter other = (DocumentIdentMultiListFilter)object;

        return isEqual(mValues, other.mValues);
    }

    public boolean isEmpty() {
        return mValues.size() <= 0;
    }

    /**
     * @return the values count
     */
    public int size() {
        return mValues.size();
    }

    public String toString() {
        StringBuffer result = new StringBuffer("document ident filter ID in ");

        Iterator<Long> values = getValues();
        while (values.hasNext()) {
            result.append(values.next());
            // Adds the separator only between values, so IDs 3 and 5 print as "document ident
            // filter ID in 3, 5".
            if (values.hasNext()) {
                result.append(", ");
            }
        }
        return result.toString();
    }
}
