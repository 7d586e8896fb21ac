/*
 * Contract for a non-modal search dialog that forwards search and replace requests to registered
 * ISearchDialogListener objects. The caller can show or hide its replace, scope, direction and
 * filter sections, switch filtering on and off, and open it with a search string.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ISearchDialog extends INonModalDialog {

	public static final int FILTER = 0;
	public static final int SEARCH = 0;
	
	public void addSearchListener(ISearchDialogListener listener);
	
	public void removeSearchListener(ISearchDialogListener listener);
	
	public boolean isReplaceVisible();
	
	public void setReplaceVisible(boolean replaceVisible);

	public boolean isScopeVisible();
	
	public void setScopeVisible(boolean scopeVisible);

	public boolean isDirectionVisible();
	
	public void setDirectionVisible(boolean visible);

	public boolean isFilterVisible();
	
	public void setFilterVisible(boolean visible);
	
	public void searchString(String what);
	
	public boolean isFilteringOn();
	
	public void setFilteringOn(boolean on);
	
	public void setDialogType(int dialogType);
	
	public void show(String what);
}
