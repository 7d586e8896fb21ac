/*
 * Callback for setting, clearing and querying a search filter over documents and labels.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

public interface IDocumentSearchFilterCallback {

	public boolean isFilterSet();

	public void setFilter(String searchstring, boolean searchDocs, boolean searchLabels);

	public void resetFilter();
}
