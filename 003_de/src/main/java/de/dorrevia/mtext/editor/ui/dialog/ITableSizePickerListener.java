/*
 * Receives the picker, the chosen row and column counts and an action code when a table size
 * picker closes.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ITableSizePickerListener {
	
	public void tablePickerClosed(ITableSizePickerWindow picker, int rowCount, int colCount, int actionCode);
}
