/*
 * Declares getter and setter pairs for the filter info and general message texts, plus a setter
 * for the document count text.
 */
package de.dorrevia.mtext.editor.ui;

/**
 * Status bar of the DocumentListWindow.
 */
public interface IDocumentListStatusBar {
    public void setFilterInfoMessage(String message);
    public String getFilterInfoMessage();
	public void setMessage(String message);
	public String getMessage();
	
	public void setDocumentCountInfo(String info);
}
