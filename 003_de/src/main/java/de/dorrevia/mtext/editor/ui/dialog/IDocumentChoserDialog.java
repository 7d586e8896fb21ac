package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

/**
 * Dialog to chose a document from the server.
 *
 */
public interface IDocumentChoserDialog extends IModalDialog {

    /**
     * Type of document chooser dialog.
     *
     */
    enum DialogType {
        /**
         * There is one value per chooser use. HelpConstants keeps a page for each use, and both
         * save variants point to the same file.
         */
        OPEN_DOCUMENT,
        SAVE_DOCUMENT,
        SAVE_MULTIPLE_DOCUMENTS
    }

    /**
     * Set current folder (before dialog is opened via execute).
     * @param newCurrentFolder Current folder.
     */
    void setCurrentFolder(FolderName newCurrentFolder);

    /**
     * Set current document name (before dialog is opened via execute).
     * @param newCurrentDocumentName Current document name.
     */
    void setCurrentDocument(String newCurrentDocumentName);

    /**
     * Get current folder.
     * @return Current folder.
     */
    FolderName getCurrentFolder();

    /**
     * Get document name.
     * @return Document name.
     */
    DocumentName getDocumentName();

    /**
     * Destroy the dialog.
     */
    void destroy();
}
