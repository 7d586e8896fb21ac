package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Import document dialog interface.
 *
 */
public interface IImportDialog extends IMessageDialog {

    /**
     * Resolution of document names when importing multiple documents.
     */
    enum MultipleNamesResolution {
        /**
         * Destination names are entered separately for each imported document.
         */
        ASK,
        /**
         * The registered file name of each document becomes its name.
         */
        FILENAME,
        /**
         * The title suggested by the import application is used for all documents. None of these
         * values matter for a single-document import or when "ask" is checked.
         */
        SAME_FOR_ALL
    }


    /**
     * Set application specific import documents message.
     * @param message Import message.
     */
    void setImportMessage(String message);

    /**
     * Get application specific import documents messages.
     * @return Application specific import message.
     */
    String getImportMessage();

    /**
     * Get open checkbox value. This value determines if imported
     * documents should be opened immediately by the editor.
     * @return True if documents are to be opened.
     */
    boolean isOpenChk();


    /**
     * Get document name (only if import single document selected
     * (to chose the document name).
     * @return Document name.
     */
    String getName();

    /**
     * Set suggested document name (only if import single document).
     * @param name Document name.
     */
    void setName(String name);

    /**
     * Get resolution for multiple names. This value can have the values
     * "ASK" (destination document names shall be entered for each document),
     * "FILENAME" (use registered file name) and "SAME_FOR_ALL" (use document
     * title suggested by import application for all documents).
     * This value is only relevant if "ask" is not checked and more than
     * one document is to be imported.
     * @return Resolution for multiple names.
     */
    IImportDialog.MultipleNamesResolution getMultipleNamesResolution();
}
