package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;

/**
 * Metadata for a selected table (or part of it: only one single table can be selected
 * at one time).
 */
public class TableSelectionMetadata implements MultiSelectionMetadata {
	
    /**
     * Stores only the table's start offset, not the table object.
     */
    private final int mTablePosition;

	/**
	 * Index of first column of the selected (copied) area.
	 */
	private final int mColStart;
	
	/**
	 * Index of first row of the selected (copied) area.
	 */
	private final int mRowStart;

	/**
	 * Count of selected columns.
	 */
    private final int mColCount;

	/**
	 * Count of selected rows.
	 */
    private final int mRowCount;
    private final TableHeader mTableHeader;

    /**
     * Copies information that are required in order to copy the selected rows/cols properly.
     *
     * @param table
     * @param colStart
     * @param rowStart
     * @param cols
     * @param rows
     */
    public TableSelectionMetadata(Table table, int colStart, int rowStart, int cols, int rows) {
        mTablePosition = table.getStartOffset();
        mColStart = colStart;
        mRowStart = rowStart;
        mColCount = cols;
        mRowCount = rows;
        // Copies only the selected columns' widths, renumbered from 0. For example, colStart 2
        // with 3 columns copies table columns 2, 3 and 4 as 0, 1 and 2.
        mTableHeader = new TableHeader(null);
        for (int i = 0; i < cols; i++) {
            int width = table.getHeader().getColumnWidth(i + colStart);
            mTableHeader.addColumn(i, width);
        }
    }

	public TableHeader getTableHeader() {
		return mTableHeader;
	}

	public int getColCount() {
		return mColCount;
	}

	public int getColStart() {
		return mColStart;
	}

	public int getRowCount() {
		return mRowCount;
	}

	public int getRowStart() {
		return mRowStart;
	}

	public int getTablePosition() {
		return mTablePosition;
	}
}
