package de.dorrevia.mtext.editor.common;

import javax.swing.table.TableModel;

/**
 * A table model with support for finding documents in the model.
 * @dependencies none
 */
public interface DocumentTableModel extends TableModel
{

    /**
     * Returns the document at the given row.
     *
     * @param rowIndex row to get document for (starting 0)
     * @return document at the given row
     */
    IDocumentInformation getDocumentAtRow(int rowIndex);
    
    /**
     * Returns an index for a document with the given name.
     * 
     * @param nameToSearchFor which string to search for
     * @param rowStart first row to be search (starting 0)
     * @param wholeWords only whole words should be found (true/false)
     * @param caseSensitive search case sensitive (true/false)
     * @param nameOrDescription search for name or description (true/false)
     * @param forward only look forward if no documents are found (true/false)
     * 
     * @return the index for the document with the given name
     */
    int findDocument(
    	String nameToSearchFor,
    	int rowStart,
    	boolean wholeWords,
    	boolean caseSensitive,
    	boolean nameOrDescription,
    	boolean forward);
    	
}
