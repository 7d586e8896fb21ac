package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IDocumentInformation;

/**
 * Read and set the selection of the document list. getSelectedDocumentCount is expected to equal
 * the length of getSelectedDocuments.
 */
public interface DocumentListSelectionModel {

    /**
     * Returns all selected documents.
     *
     * @return the selected documents
     */
    IDocumentInformation[] getSelectedDocuments();

    /**
     * Returns the number of selected documents.
     *
     * @return the number of selected documents
     */
    int getSelectedDocumentCount();

    /**
     * Selects all documents whose index values are in the given list.
     *
     * @param indexes the indexes of the documents to select
     */
    void selectDocuments(int[] indexes);
}
