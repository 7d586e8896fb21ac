/*
 * Modal dialog that yields a row count and a column count for a table.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ITableDialog extends IModalDialog {
	
	public int getRowCount();
	
	public int getColumnCount();
}
