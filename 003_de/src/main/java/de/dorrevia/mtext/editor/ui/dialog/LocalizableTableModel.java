package de.dorrevia.mtext.editor.ui.dialog;

import javax.swing.table.AbstractTableModel;

/**
 * Table model base whose column headers come from an array set at runtime, for example after a
 * change of language.
 */
abstract class LocalizableTableModel extends AbstractTableModel {

	private String mColumnNames[];

	public String getColumnName(int column) {
		// Without names every column shows an empty header; with names, the column index must lie
		// within the array.
		return (mColumnNames == null) ? "" : mColumnNames[column];
	}

	public void setColumnNames(String columnNames[]) {
		mColumnNames = columnNames;
		// Fires a structure change so that an attached JTable rebuilds its columns and headers.
		fireTableStructureChanged();
	}
}
