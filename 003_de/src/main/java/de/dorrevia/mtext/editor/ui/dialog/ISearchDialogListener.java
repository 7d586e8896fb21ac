/*
 * Callback for search dialog actions. search and replace return an int, and the three constants
 * declared here name the not-found, found-with-replace and found-without-replace outcomes.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ISearchDialogListener {

	public static final int NOT_FOUND = 0;
	public static final int FOUND_ALLOW_REPLACE = 1;
	public static final int FOUND_NO_REPLACE = 2;
	
	public int search(String text, SearchDialogOptions options);
	
	public int replace(String text, String replacement, SearchDialogOptions options);
	
	public void cancelFilter();
	
	public void close();
}
