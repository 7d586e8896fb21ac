package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

/**
 * Introduces holder class for column definitions
 */
public class ColumnsDefinition implements SourceTrackPrimitiveValue {

	/**
	 * Every constructor initialises this through the no-argument constructor.
	 */
	private final DefaultItemList<ColumnDefinition> mColumns;

	/**
	 * Creates a new empty column definition instance
	 */
	public ColumnsDefinition() {
		mColumns = new DefaultItemList<>();
	}

	/**
	 * Creates a new column definition instance with given list of columns
	 * @param columns initial column definitions or null
	 */
	public ColumnsDefinition(Iterable<ColumnDefinition> columns) {
		this();
		setColumns(columns);
	}

	/**
	 * Creates a new column definition instance with given column
	 * @param column initial column definition
	 */
	public ColumnsDefinition(ColumnDefinition column) {
		this();
		mColumns.add(column);
	}

	/**
	 * Returns list of column definitions
	 * @return list of column definitions
	 */
	public ItemList<ColumnDefinition> getColumns() {
		// Returns the internal list itself, not a copy.
		return mColumns;
	}

	/**
	 * Returns number of columns
	 * @return number of columns
	 */
	public int getColumnsCount() {
		return mColumns.size();
	}

	/**
	 * Returns column definition for given column index
	 * @param columnIndex index of column starting at 0
	 * @return column definition
	 * @throws IndexOutOfBoundsException if columnIndex is &lt; 0 or &gt;= getColumnsCount()
	 */
	public ColumnDefinition getColumn(int columnIndex) {
		return mColumns.get(columnIndex);
	}

	/**
	 * A null iterable leaves the list empty. Entries are appended in iteration order.
	 */
	private void setColumns(Iterable<ColumnDefinition> aColumns) {
		if (aColumns != null) {
			for (ColumnDefinition cd : aColumns) {
				mColumns.add(cd);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// An empty list hashes to 31.
		if (mColumns == null || mColumns.isEmpty()) {
			result = prime * result;
		}
		else {
			// Order matters: the same columns in a different order hash and compare differently.
			for (int i = 0; i < mColumns.size(); i++) {
				result = prime * result + mColumns.get(i).hashCode();
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColumnsDefinition other = (ColumnsDefinition) obj;
		if (mColumns == null) {
			if (other.mColumns != null)
				return false;
		}
		else if (other.mColumns == null) {
			return false;
		}
		else if (mColumns.size() != other.mColumns.size()) {
			return false;
		}
		else {
			for (int i = 0; i < mColumns.size(); i++) {
				if (!mColumns.get(i).equals(other.mColumns.get(i))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "ColumnsDefinition [mColumns=" + mColumns + "]";
	}
}
