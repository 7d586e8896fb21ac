/*
 * Callback that receives the number of the page that was selected.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public interface PageSelectionListener {

	void pageSelected(int pageNumber);

}
