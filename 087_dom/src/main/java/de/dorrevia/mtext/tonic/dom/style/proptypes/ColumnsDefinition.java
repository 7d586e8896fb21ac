/*
 * Holds an ordered list of ColumnDefinition entries, filled by the constructors and exposed
 * through getColumns and index access. Equality and hashing walk the list in order, so two
 * definitions with the same columns in a different order are not equal.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

public class ColumnsDefinition implements SourceTrackPrimitiveValue {
    private final DefaultItemList<ColumnDefinition> mColumns = new DefaultItemList<ColumnDefinition>();

    public ColumnsDefinition() {
    }

    public ColumnsDefinition(Iterable<ColumnDefinition> columns) {
        this();
        setColumns(columns);
    }

    public ColumnsDefinition(ColumnDefinition column) {
        this();
        mColumns.add(column);
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public ItemList<ColumnDefinition> getColumns() {
        return mColumns;
    }

    public int getColumnsCount() {
        return mColumns.size();
    }

    public ColumnDefinition getColumn(int columnIndex) {
        return mColumns.get(columnIndex);
    }

    /**
     * A null iterable leaves the list empty.
     */
    private void setColumns(Iterable<ColumnDefinition> columns) {
        if (columns != null) {
            for (ColumnDefinition column : columns) {
                mColumns.add(column);
            }
        }
    }

    /**
     * The hash depends on column order. An empty list gives 31, and a single column gives 31 + its
     * hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (mColumns != null && !mColumns.isEmpty()) {
            for (int i = 0; i < mColumns.size(); i++) {
                result = prime * result + mColumns.get(i).hashCode();
            }
        }
        else {
            result = prime * result;
        }
        return result;
    }

    /**
     * Equal only when both have the same number of columns and the columns are pairwise equal at
     * each index.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ColumnsDefinition other = (ColumnsDefinition) obj;
        if (mColumns == null) {
            if (other.mColumns != null) return false;
        }
        else if (other.mColumns == null) return false;
        else if (mColumns.size() == other.mColumns.size()) {
            for (int i = 0; i < mColumns.size(); i++) {
                if (!mColumns.get(i).equals(other.mColumns.get(i))) return false;
            }
        }
        else return false;

        return true;
    }

    @Override
    public String toString() {
        return "ColumnsDefinition [mColumns=" + mColumns + "]";
    }
}
