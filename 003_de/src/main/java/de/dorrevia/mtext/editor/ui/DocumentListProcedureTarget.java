/*
 * Adapts the document list window to the procedure-target interface, so that procedures can query
 * and drive it. Nearly every method delegates to the window held in mDocumentListWindow. The
 * current document name comes from the first selected entry, and folder changes go through
 * setCurrentFolder. Actions are translated from ProcedureAction to DocumentListAction before they
 * run, and export works on the selected document. getDocument and getConfiguration return null.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Implementation of the procedure target interface for the document list window.
 */
class DocumentListProcedureTarget extends AbstractProcedureTarget
                                  implements IProcedureTargetWindow {

    /**
     * The same window that is also handed to the superclass constructor; it is kept with its
     * DocumentListWindow type so that list-specific methods can be called.
     */
    private final DocumentListWindow   mDocumentListWindow;


    DocumentListProcedureTarget(UI ui, DocumentListWindow documentListWindow,
            MTextClient accessFactory) {
        super(ui, documentListWindow, accessFactory);
        mDocumentListWindow = documentListWindow;
    }

    @Override
    public Document getDocument() {
        return null;
    }

    /**
     * With several documents selected, only the first entry of getSelectedDocuments is used. An
     * empty selection yields null, which exportDocument treats as nothing selected.
     */
    @Override
    public DocumentName getDocumentName() {
        IDocumentInformation[] documents = mDocumentListWindow.getSelectedDocuments();

        if (documents.length > 0) {
            return documents[0].getName();
        } else {
            return null;
        }
    }

    @Override
    public FolderName getFolderName() {
        return mDocumentListWindow.getTargetFolder();
    }

    /**
     * Switches to the folder as a physical folder. A false result from setCurrentFolder becomes an
     * OperationFailedException whose localized text is the FOLDER_NOT_FOUND message with the
     * folder name.
     */
    @Override
    public void setFolderName(FolderName folder) throws OperationFailedException {
        if (!mDocumentListWindow.setCurrentFolder(folder, FolderOrigin.physical)) {
            throw new OperationFailedException("Folder not found: " + folder.getName(),
                    mDocumentListWindow.formatMessage("FOLDER_NOT_FOUND", folder.getName()));
        }
    }

    @Override
    public WindowType getWindowType() {
        return WindowType.DOCUMENT_LIST;
    }

    @Override
    public de.dorrevia.mtext.api.scripting.WindowType getWindowContextType() {
        return de.dorrevia.mtext.api.scripting.WindowType.DOCUMENT_LIST;
    }

    /**
     * Actions that fromProcedureAction cannot map return null without touching the window; mapped
     * actions return the window's own result.
     */
    @Override
    public Object performAction(ProcedureAction action, Object actionData, boolean wait)
            throws OperationFailedException {
        DocumentListAction documentListAction
            = DocumentListAction.fromProcedureAction(action);
        if (documentListAction != null) {
            return mDocumentListWindow.performAction(documentListAction, actionData);
        }

        return null;
    }

    @Override
    public void scrollTo(int y) {
        mDocumentListWindow.scrollTo(y);
    }

    /**
     * A refresh is simply the REFRESH action run with no action data.
     */
    @Override
    public void refresh() throws OperationFailedException {
        mDocumentListWindow.performAction(DocumentListAction.REFRESH, null);
    }

    @Override
    public boolean isExternalFrame() {
        return mDocumentListWindow.isExternalFrame();
    }

    @Override
    public IResourceInfoList showModelSearchDialog(FolderName baseFolder, Locale locale,
            String initialFilter, String[] groupMembership) throws OperationFailedException {
        return mDocumentListWindow.showModelSearchDialog(baseFolder, locale,
                initialFilter, groupMembership);
    }

    @Override
    public ProcedureExecutionEnvironment getExecutionEnvironment() {
        return mDocumentListWindow.getExecutionEnvironment();
    }

    /**
     * The message is always shown as the current status. It is also stored as the permanent
     * message only when temporary is false.
     */
    @Override
    public void setStatusBarMessage(String message, boolean temporary) {
        mDocumentListWindow.setStatusMessage(message);
        if (!temporary) {
            mDocumentListWindow.setPermanentStatusMessage(message);
        }
    }

    @Override
    public void updateActions() {
        mDocumentListWindow.updateActions();
    }

    @Override
    public Content importFile(File file, ExportFileFormat clientType)
            throws IOException, OperationFailedException {
        return mDocumentListWindow.importFile(file, clientType);
    }

    /**
     * Exports the document returned by getDocumentName, so only the first selected one. The stream
     * and format are wrapped in an ExportFileInformation with null as its third argument, and
     * false is passed as the final flag.
     */
    @Override
    public void exportDocument(ExportFileFormat clientType, OutputStream out)
            throws IOException, OperationFailedException {
        DocumentName documentName = getDocumentName();
        if (documentName == null) {
            throw new OperationFailedException("There is no document selected in the document list window. Cannot export.",
                    "There is no document selected in the document list window. Cannot export.");
        } else {
            mDocumentListWindow.performExportDocument(documentName,
                    new ExportFileInformation(out, clientType, null), false);
        }
    }

    @Override
    public Configuration getConfiguration() {
        return null;
    }
}
