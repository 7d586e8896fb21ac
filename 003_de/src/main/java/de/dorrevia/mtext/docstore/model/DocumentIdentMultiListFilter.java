/*
 * Filter that matches a list of document ids, kept as boxed Longs in insertion order with
 * duplicates allowed. The constructors fill the list from an array, an iterator or a list; callers
 * can then insert, remove and read values by position. The same list drives isEmpty, size,
 * equality, hashing, cloning and the text form.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Identification limitation of document list retrievals with value list.
 *
 */
public class DocumentIdentMultiListFilter extends DocumentIdentListFilter {

    private ArrayList<Long> mValues = new ArrayList<Long>();

    public DocumentIdentMultiListFilter() {
        super();
    }

    public DocumentIdentMultiListFilter(long[] values) {
        super();
        for (long value : values) {
            mValues.add(value);
        }
    }

    /**
     * Null elements are skipped, so an iterator over 5, null, 7 yields two values; the iterator is
     * used up by this call.
     */
    public DocumentIdentMultiListFilter(Iterator<Long> values) {
        super();
        while (values.hasNext()) {
            Long value = values.next();
            if (value != null) {
                mValues.add(value);
            }
        }
    }

    public DocumentIdentMultiListFilter(List<Long> values) {
        this(values.iterator());
    }

    public int valuesCount() {
        return mValues.size();
    }

    /**
     * Unboxes the stored Long; an index outside 0..size-1 throws IndexOutOfBoundsException from
     * the list.
     */
    public long getValue(int index) {
        return mValues.get(index);
    }

    public void addValue(long value) {
        mValues.add(value);
    }

    public void addValue(int index, long value) {
        mValues.add(index, value);
    }

    /**
     * Removes by position, not by id, because the int parameter selects ArrayList.remove(int).
     */
    public void removeValue(int index) {
        mValues.remove(index);
    }

    public Iterator<Long> getValues() {
        return mValues.iterator();
    }

    public long[] getValuesArray() {
        long[] result = new long[mValues.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = getValue(index);
        }
        return result;
    }

    /**
     * shallow copy
     */
    @Override
    public Object clone() {
        DocumentIdentMultiListFilter result = (DocumentIdentMultiListFilter) super.clone();
        // Gives the copy its own list, so adding or removing values on either filter leaves the
        // other unchanged; the Long elements are shared, which is harmless because Long is
        // immutable.
        result.mValues = (ArrayList<Long>) mValues.clone();
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mValues == null) ? 0 : mValues.hashCode());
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
        DocumentIdentMultiListFilter other = (DocumentIdentMultiListFilter) object;
        // Reached only when the superclass equality holds; the ids must then match in order under
        // the inherited isEqual.
        return isEqual(mValues, other.mValues);
    }

    @Override
    public boolean isEmpty() {
        if (mValues.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        return mValues.size();
    }

    public String toString() {
        // For ids 3 and 8 this yields "document ident filter ID in 3, 8", and an empty filter
        // prints only the prefix.
        StringBuffer result = new StringBuffer("document ident filter ID in ");
        Iterator<Long> values = getValues();
        while (values.hasNext()) {
            result.append(values.next());
            if (values.hasNext()) {
                result.append(", ");
            }
        }
        return result.toString();
    }
}
