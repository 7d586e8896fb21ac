package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentCloseException;
import de.dorrevia.mtext.api.DocumentCopyException;
import de.dorrevia.mtext.api.DocumentDeleteException;
import de.dorrevia.mtext.api.DocumentOpenException;
import de.dorrevia.mtext.api.DocumentRenameException;
import de.dorrevia.mtext.api.DocumentSaveException;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.InsufficientRightsException;
import de.dorrevia.mtext.api.InvalidDocumentPasswordException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Iterator;

/**
 * Base implementation of an {@link IServerSideProvider}.
 * This class has one helper method to analyze a MText exception and to convert it into a
 * {@link DocumentStorageException}.
 */
public abstract class AbstractServerSideProvider implements IServerSideProvider {

    protected static final String DOCUMENT_IS_LOCKED = "Document is locked.";
    protected static final String DOCUMENT_IS_PROTECTED_WITH_A_PASSWORD = "Document is protected with a password.";
    protected static final String INSUFFICIENT_RIGHTS_TO_OPEN_DOCUMENT = "Insufficient rights to open document.";
    protected static final String CANNOT_OPEN_DOCUMENT = "Cannot open document ";
    protected static final String DOCUMENT_ALREADY_EXISTS = "Document already exists";
    protected static final String ERROR_FORMATTING_DOCUMENT = "Error formatting document.";
    protected static final String ERROR_EXPORTING_DOCUMENT = "Error exporting document.";
    protected static final String FOLDER_ALREADY_EXISTS = "Folder {0} already exists.";
    protected static final String INVALID_FOLDER_NAME = "{0} is not a valid folder name.";

    /**
     * Formats a localized message using the current language of the UI.
     *
     * @param message The message constant.
     *
     * @return The localized version.
     */
    protected String formatLocalizedMessage(String message) {

        return UI.getInstance().formatMessage(message);
    }

    /**
     * Formats a localized message using the language environment of the UI.
     * <p>
     * This method replaces the parameter {0} (the only one) of the message by the specified document name.
     *
     * @param message The message constant.
     * @param documentName The document name.
     *
     * @return The localized version.
     */
    protected static String formatLocalizedMessage(String message, DocumentName documentName) {
        return UI.getInstance().formatMessage(message, documentName.getName());
    }

    /**
     * Converts a {@link MTextException} into one of the exceptions of the {@link DocumentStorageException} hierarchy.
     *
     * @param e The source exception.
     * @param documentName The name of the document in the {@link DocumentName} format.
     *
     * @throws DocumentStorageException if the MTextException could be converted.
     */
    public static void analyzeMTextException(MTextException e, DocumentName documentName) throws DocumentStorageException {

        Iterator reasons = e.getReasons();
        while (reasons.hasNext()) {
            Exception reason = (Exception) reasons.next();

            if (reason instanceof DocumentOpenException) {
                analyzeMTextException((DocumentOpenException) reason, documentName);
            }
            if (reason instanceof de.dorrevia.mtext.api.DocumentCreateException) {
                analyzeMTextException((de.dorrevia.mtext.api.DocumentCreateException) reason, documentName);
            }
            if (reason instanceof DocumentDeleteException) {
                analyzeMTextException((DocumentDeleteException) reason, documentName);
            }
            if (reason instanceof DocumentRenameException) {
                analyzeMTextException((DocumentRenameException) reason, documentName);
            }
            if (reason instanceof DocumentCopyException) {
                analyzeMTextException((DocumentCopyException) reason, documentName);
            }
            if (reason instanceof DocumentCloseException) {
                analyzeMTextException((DocumentCloseException) reason, documentName);
            }
            if (reason instanceof DocumentSaveException) {
                analyzeMTextException((DocumentSaveException) reason, documentName);
            }
            if (reason instanceof de.dorrevia.mtext.api.DocumentLockedException) {
                de.dorrevia.mtext.api.DocumentLockedException dle = (de.dorrevia.mtext.api.DocumentLockedException) reason;
                throw new DocumentLockedException(reason.getMessage(), documentName, dle.getPrincipal(), dle.getLockedSince());
            }
            if (reason instanceof InsufficientRightsException) {
                InsufficientRightsException insufficientRightsException = (InsufficientRightsException) reason;
                throw new DocumentOpenRightsException(reason.getMessage(), documentName, insufficientRightsException.isSystemDocument(),
                    insufficientRightsException.getAccessPermission());
            }
            if (reason instanceof InvalidDocumentPasswordException) {
                throw new DocumentPasswordProtectedException(reason.getMessage(), documentName);
            }
            if (reason instanceof de.dorrevia.mtext.api.DocumentAlreadyExistsException) {
                throw new DocumentAlreadyExistsException(reason.getMessage(), documentName);
            }
            if (reason instanceof de.dorrevia.mtext.api.DocumentNotFoundException) {
                throw new DocumentNotFoundException(reason.getMessage(), documentName);
            }
            if (reason instanceof FolderNotFoundException) {
                throw new DocumentFolderNotFoundException(reason, documentName);
            }
        }

        if (e instanceof DocumentDeleteException) {
            throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_DELETE_ERROR", documentName), documentName);
        }

        if (e instanceof DocumentOpenException) {
            throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_OPEN_ERROR", documentName), documentName);
        }

        if (e instanceof de.dorrevia.mtext.api.DocumentCreateException) {
            throw new DocumentCreateException(e, documentName);
        }

        if (e instanceof DocumentRenameException) {
            throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_RENAME_ERROR", documentName), documentName);
        }

        if (e instanceof DocumentCopyException) {
            throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_SAVE_ERROR", documentName), documentName);
        }

        if (e instanceof DocumentCloseException) {
            throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_CLOSE_ERROR", documentName), documentName);
        }

        throw new DocumentStorageException(e.getMessage(), formatLocalizedMessage("DOCUMENT_SAVE_ERROR", documentName), documentName);
    }

    /**
     * Formats a localized message and replaces the parameter (the only one) by the specified name.
     *
     * @param message The localized message constant.
     * @param folderName The current folder.
     *
     * @return The formatted message.
     */
    protected String formatLocalizedMessage(String message, FolderName folderName) {
        return UI.getInstance().formatMessage(message, folderName.getName());
    }

    /**
     * Formats a localized message and replaces the parameters.
     *
     * @param message The localized message constant.
     * @param params The parameters.
     *
     * @return The formatted message.
     */
    protected String formatLocalizedMessage(String message, Object[] params) {
        return UI.getInstance().formatMessage(message, params);
    }

    /**
     * Notifies the UI about a deleted document.
     *
     * @param documentName The document name.
     */
    protected void notifyDocumentDeleted(DocumentName documentName) {
        UI.getInstance().notifyDocumentDeleted(documentName);
    }

    /**
     * Notifies the UI about a renamed document.
     *
     * @param originalName The original name.
     * @param renamed The renamed name.
     */
    protected void notifyDocumentRenamed(DocumentName originalName, DocumentName renamed) {
        UI.getInstance().notifyDocumentRenamed(originalName, renamed);
    }

    /**
     * Notifies the UI about a created document and gives the UI the ability to select the new document.
     *
     * @param document The document.
     */
    protected void notifyDocumentCreated(DocumentName document) {
        UI.getInstance().notifyDocumentCreated(document);
    }

    /**
     * Notifies the UI about a saved document.
     *
     * @param document The document.
     * @param description The description.
     * @param assignee The assignee.
     * @param groupAssignee The group assignee.
     */
    protected void notifyDocumentSaved(DocumentName document, String description, String assignee, String groupAssignee) {
        UI.getInstance().notifyDocumentSaved(document, description, assignee, groupAssignee);
    }

    /**
     * Notifies the UI about a changed folder.
     */
    protected void notifyFolderChanged() {
        UI.getInstance().notifyFolderChanged();
    }

    @Override
    public void setApiExecutionResult(DocumentName documentName, String key, Object value) {
        // nothing to do by default
    }

    @Override
    public IDocumentFolder[] getRootDocumentFolders() throws OperationFailedException {
        return new IDocumentFolder[] {
            getRootDocumentFolder()
        };
    }

    @Override
    public DocumentName getNextDocument(DocumentName current, boolean forward) throws OperationFailedException {
        return null;
    }

    @Override
    public DocumentVersion[] getDocumentVersions(DocumentName documentName) throws OperationFailedException {
        return new DocumentVersion[0];
    }

    @Override
    public void unlockDocument(DocumentName documentName) throws OperationFailedException {
    }

    @Override
    public LocalPrinterInfo getLocalPrinterInfo(String printerName) {
        return LocalPrinterInfo.emptyInfo();
    }

    @Override
    public String getServerVersion() {
        return null;
    }
}
