/*
 * Popup for picking a table size: it is placed with setLocation, shown or hidden, disposed when
 * finished, and reports its closing to registered ITableSizePickerListener objects.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ITableSizePickerWindow {

	public void show();
	
	public void hide();
	
	public void dispose();

	public void addTableSizePickerListener(ITableSizePickerListener tablePickerListener);

	public void removeTableSizePickerListener(ITableSizePickerListener tablePickerListener);

	public void setLocation(int x, int y);
}
