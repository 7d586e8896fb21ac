/*
 * Declares two callbacks: one for a changed test document and one for changed content.
 */
package de.dorrevia.mtext.workbench.datadictionary.overview;

public interface ITestDocumentChangeListener {

	public void testDocumentChanged();
	
	public void testDocumentContentChanged();
}
