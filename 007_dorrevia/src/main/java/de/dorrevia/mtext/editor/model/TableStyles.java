/*
 * Records border styles and explicit borders per row and per cell while a table is parsed, keyed
 * by the row and cell objects, and later applies them. apply() works top-down: the table's own
 * style first, then each row's style, then each cell's style and borders, so narrower settings are
 * applied after broader ones. Rows or cells with nothing set get no map entry and are left
 * untouched.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used in order to have all styles with an origin of a table parsed from a document.
 * The first phase is when used for parsing and the second when applying the styles to the parts of the table later.
 */
public class TableStyles {
	
	private final Table mTable;

	/**
	 * Holds a cell's parsed style together with its explicit borders; either may be null, but
	 * addCellStyleBorders never stores an entry where both are.
	 */
	private static class TableCellStyleBorders {
		private final TableBorderStyle mStyle;
		private final TableCellBorders mBorders;

		TableCellStyleBorders(TableBorderStyle style, TableCellBorders borders) {
			mStyle = style;
			mBorders = borders;
		}

		public TableBorderStyle getStyle() {
			return mStyle;
		}

		public TableCellBorders getBorders() {
			return mBorders;
		}
	}

	/**
	 * Only rows and cells reached through mTable's rows at apply() time are looked up here, so
	 * entries for other objects are never applied.
	 */
	private final Map<TableRow, TableBorderStyle> mRowStyles = new HashMap<TableRow, TableBorderStyle>();
	private final Map<TableCell, TableCellStyleBorders> mCellBorders = new HashMap<TableCell, TableCellStyleBorders>();

	TableStyles(Table table) {
		mTable = table;
	}
	
	void addRowStyle(TableRow row, TableBorderStyle style) {
		if ( style != null ) {
			mRowStyles.put(row, style);			
		}
	}
	
	void addCellStyleBorders(TableCell cell, TableBorderStyle style, Border leftBorder, Border topBorder, Border rightBorder, Border bottomBorder) {
		boolean nonNullBorder = leftBorder != null || topBorder != null || rightBorder != null || bottomBorder != null;
		if ( style != null || nonNullBorder ) {
			TableCellBorders borders = null; 
			// Borders are built only when at least one side was given; sides left null are filled
			// in during applyCellStyles.
			if ( nonNullBorder ) {
				borders = new TableCellBorders(leftBorder, topBorder, rightBorder, bottomBorder);				
			}
			mCellBorders.put(cell, new TableCellStyleBorders(style, borders));
		}
	}

	/**
	 * Applies parsed styles to the table.
	 */
	void apply() {
		TableBorderStyle style = mTable.getBorderStyle();
		if ( style != null ) {
			style.apply(mTable, false);
		}
		for (int i = 0; i < mTable.getRowCount(); i++) {
			TableRow row = mTable.getRow(i);
			applyRowStyles(row);
		}
	}

	private void applyRowStyles(TableRow row) {
		TableBorderStyle style = mRowStyles.get(row);
		if ( style != null ) {
			style.apply(row, false);
		}
		for (int j = 0; j <row.getCellCount(); j++) {
			TableCell cell = row.getCell(j);
			applyCellStyles(cell);
		}
	}

	private void applyCellStyles(TableCell cell) {
		TableCellStyleBorders styleBorders = mCellBorders.get(cell);
		if ( styleBorders != null) {
			if ( styleBorders.getStyle() != null ) {
				styleBorders.getStyle().apply(cell, false);
			}
			TableCellBorders borders = styleBorders.getBorders();
			if ( borders != null) {
				// Read after the cell style has been applied, so sides not given in the parsed
				// borders are merged with what that style set.
				TableCellBorders oriBorders = cell.getBorders();
				Border leftBorder = Border.ensureDefaults(borders.getLeft(), oriBorders.getLeft());
				Border rightBorder = Border.ensureDefaults(borders.getRight(), oriBorders.getRight());
				Border topBorder = Border.ensureDefaults(borders.getTop(), oriBorders.getTop());
				Border bottomBorder = Border.ensureDefaults(borders.getBottom(), oriBorders.getBottom());
				cell.setCellBorders(new TableCellBorders(leftBorder, topBorder, rightBorder, bottomBorder), false);
			}
		}
	}
}
