package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.EditorExtensionListener;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.dialog.IOpenDialog;
import de.dorrevia.mtext.editor.ui.dialog.IPictureDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialog;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Editor window for editing and viewing MText Documents.
 */
public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent,
        IFavouritesLoadedListener {
    /** Horizontal ruler. */
    private Ruler mHorzRuler;
    /** Vertical ruler. */
    private VerticalRuler mVertRuler;
    /** Picture dialog. */
    private IPictureDialog mPictureDialog;
    
    /** List of editor listeners. */
    private volatile ArrayList mListeners;
    /** Search folder root folders.. */
    private String[] mBausteinSearchFolderRoot = null;
    /** Search folder selection.. */
    private String[] mBausteinSearchFolderSelection = null;
    
    /** Update level. */
    private int mUpdating;
    /** True if document contains metadata violation. */
    private boolean mValidationError = false;
    /** True if document should be revalidated before save. */
    private boolean mRevalidateBeforeSave = false;
    /** True if document contains blackListed input. */
    private boolean mBlacklistError = false;
    /** Temporary override for the Show Validation Errors option. */
    private ExplainResult.DoneOption mShowValidationErrorsOverride = ExplainResult.DoneOption.UNDEFINED; 
    /** The version of the document before save. */
    private DocumentVersion mPreviousVersion;
    
    /**
     * Returns the implicit export file format which is used when no explicit format is
     * defined.
     */
    @Override
    protected ExportFileFormat getImplicitExportFormat() {
        // Raw format is the default. The compound format is chosen only when the document has at
        // least one embedded object, because the raw writer does not store them.
        ExportFileFormat result = ExportFileFormat.MTEXT_RAW_DOCUMENT;
        Document document = getDocument();
        if (document != null) {
            EmbeddedObjects embeddedObjects = document.getEmbeddedObjects();
            if (embeddedObjects != null && !embeddedObjects.isEmpty()) {
                result = ExportFileFormat.MTEXT_COMPOUND_DOCUMENT;
            }
        }
        return result;
    }
    
    /** The file loaded in the editor, if any. */
    File mEditedFile;
    /** The IEditorExtension reference if any. */
    private IEditorExtension mEditorExtension;
    /** The preview extension (if defined. */
    private IPreviewExtension mPreviewExtension;

    /** The access rights to the document being edited. */
    protected FolderAccessRights mAccessRights;
    
    EditorOptions mOptions;

    /** Updater for the available style list. */
    private StyleListUpdater      mStyleListUpdater;

    /** List of external listeners for editor specific notifications. */
    private ArrayList<EditorExtensionListener> mExtensionListeners;
    /**
     * List of listeners for internal listeners (used for objects being stored inside
     * EditorView or children).
     */
    private ArrayList<InternalEditorExtensionListener> mInternalExtensionListeners;

    protected StatusLine mStatusLine;
    protected StatusLineLabel mStatusLineMessage;

    private ISpellcheckDialog mSpellCheckDialog;

    private enum BlockClose {
        PERFORM,
        POSTPONE,
        IGNORE
    }
    
    public void setPreviewExtension(IPreviewExtension previewExtension) {
        mPreviewExtension = previewExtension;
    }
    
    abstract File showSaveFileDialog();

    abstract ExportFileInformation showExportFileDialog();

    public void performExport(ExportFileInformation exportInfo, boolean closeOutputStream)
            throws OperationFailedException {
        // Data models are refreshed before the stream is opened, so the export writes the current
        // state even when opening the file fails afterwards.
        performRefreshDataModels(false);
        OutputStream output;
        try {
            output = exportInfo.openStream();
        } catch (FileNotFoundException e) {
            File file = exportInfo.getFile();
            String formatedMessage = formatMessage("ERROR_FILE_SAVE", e.getLocalizedMessage());
            errorMessage(formatedMessage, "exportfilewriteerror.htm");
            String msg = "Cannot write file " + file.getAbsolutePath();
            Debug.reportException(msg, e);
            throw new OperationFailedException(e.getMessage(), formatedMessage, e, false);
        }
        
        // The file is read only after the stream opened. A null file just skips the success
        // message below.
        File file = exportInfo.getFile();
        try {
            performExport(output, exportInfo);
        } catch (OutOfMemoryError e) {
            Debug.reportException("Out of memory: ", e);
            throw e;
        } catch (OperationAbortedException e) {
        	// Caught ahead of OperationFailedException so a cancellation is passed on without
        	// being logged as a failure.
        	throw e;
        } catch (OperationFailedException e) {
            Throwable reason = e.getCause();
            Debug.reportException("Operation failed. Reason: ", reason);
            throw e;
        } finally {
            // The stream is closed here only when the caller handed over ownership. If closing
            // fails, the new OperationFailedException replaces any exception already on its way
            // out.
            try {
                if (closeOutputStream)
                    output.close();
            } catch (IOException ex) {
                Debug.reportException("IO Exception", ex, 2);
                throw new OperationFailedException(ex.toString(), formatMessage(
                        "ERROR_WRITE_FILE", file.getAbsolutePath()), ex, false);
            }
        }
        // No success message is shown for exports that have no target file.
        if (file != null) {
            setStatusMessage(formatMessage("MESSAGE_EXPORT_SUCCESS", new String[] {
                    getDocument().getName().getName(), file.toString() }));
        }
    }

    private void performSave() throws OperationFailedException {
        performSave(true);
    }

    /**
     * Validates the document if necessary and returns after the user has performed a
     * respective action (i.e. save anyway). Throws an OperationAbortedException, if the
     * save operation has been canceled.
     * @throws OperationFailedException Thrown if the document contains errors and the user
     *         canceled the save operation.
     */
    private void checkValidationErrors() throws OperationFailedException {
        // determine black listed entries
        setMetadataViolationBlacklist(getDocument());
        // Full revalidation runs only when the last validation found an error and a revalidation
        // before save was requested. A clean document is not checked again.
        if (mValidationError && mRevalidateBeforeSave) {
            performRefresh(true, null);
        }
        // Results 8 and 128 cancel the save. 32 opens the spellcheck dialog and also cancels. Any
        // other result lets the save go on despite the errors.
        if (isCheckDocumentErrorWhenSave() && (mValidationError || mBlacklistError)) {
            int result = showSaveConfirmErrorsDialog();
            switch (result) {
                case 8 : // fall through
                case 128 :
                    throw new OperationAbortedException("Save canceled.");
                case 32 :
                    performSpellcheckDialog(true);
                    throw new OperationAbortedException("Save canceled.");
            }
        }
    }

    private void performSave(boolean checkValidationErrors) throws OperationFailedException {
        Document doc = getDocument();
        if (doc == null)
            return;
        
        // A new document with no local file has no place to be saved yet, so this becomes Save As.
        if (mEditedFile == null && doc.getName().isNewDocumentName()) {
            performSaveAs(null);
            return;
        }
        // A protected document returns without saving and without any message.
        if (doc.isProtected())
            return;        
        
        
        // The previous version is kept only for versioned documents. It is looked up once, only
        // when the diff action is visible, and reused until it is reset.
        if (!doc.isVersioning()) {
            mPreviousVersion = null;
        } else {
            if (isActionVisible(EditorAction.PREVIOUS_VERSION_DIFF, null, ActionDependentComponents.ALL)) {
                if (mPreviousVersion == null) {
                    determinePreviousVersion(doc.getName());
                }
            }
        }
        
        // Refreshing before the validation check lets the check see the current data.
        performRefreshDataModels(false);
        
        if (checkValidationErrors)
            checkValidationErrors();
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            fireEditorListenersBeforeSave(getDocumentName());
            // The extension saves only when no local file is set. The modified flag is cleared
            // only if it reports success.
            if (mEditorExtension != null && mEditedFile == null) {
                if (mEditorExtension.saveDocument(this))
                    getDocument().setModified(false);
            } else {
                if (mEditedFile == null) {
                    mEditedFile = showSaveFileDialog();
                }
                // Cancelling the file dialog aborts the save. The document stays modified.
                if (mEditedFile == null)
                    throw new OperationAbortedException("Save canceled.");
                
                ExportFileFormat fmt =
                        ExportFileFormat.fromFileName(mEditedFile.getName());
                // If a name such as one ending in the raw extension maps to the raw format, it is
                // replaced by the implicit format. That can become compound when embedded objects
                // exist. A name with no known format also falls back to the implicit format.
                if (isPreferImplicitExportFormat()) {
                    // use the implicit format instead of the raw format in this case
                    if (fmt == ExportFileFormat.MTEXT_RAW_DOCUMENT) {
                        fmt = null;
                    }
                }
                performExport(new ExportFileInformation(mEditedFile,
                        fmt == null ? getImplicitExportFormat() : fmt, null), true);
                getDocument().setModified(false);
            }
        } finally {
            progress.stop();
        }
    }

    /** Checks a possible save and tells all external listeners about this event. */
    private void fireEditorListenersBeforeSave(DocumentName documentName)
            throws OperationFailedException {
        // Runs before both save paths. Input is blocked while the listeners run, and the context
        // is closed in the finally block, whatever the outcome.
        if (mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                EContext editorContext = null;
                try {
                    editorContext = getEditorContext(documentName, BlockClose.POSTPONE);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            // An OperationFailedException stops the loop and aborts the save. It
                            // is shown here once and then marked as shown so callers do not show
                            // it again. A RuntimeException is only logged, and the next listener
                            // still runs.
                            listener.beforeDocumentSaved(editorContext);
                        } catch (OperationFailedException e) {
                            if (e.isShowError()) {
                                errorMessage(e.getLocalizedMessage(), "unknownerror.htm", e
                                        .getMessageType());
                                e.setShowError(false);
                            }
                            throw e;
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " beforeDocumentSaved().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                    if (editorContext != null) {
                        editorContext.fireCloseEvent();
                    }
                }
            }
        }
    }

    /**
     * Restore user input operations; called after execution of an extension listener
     * to enable any further UI interaction.
     */
    private void enableUserInput(CursorShape cursor) {
        // This undoes disableUserInput in reverse order. endUpdate must pair with its beginUpdate,
        // or isUpdating stays true.
        endUpdate();
        enableMouseInput(true);
        enableToolbars(true);
        setCursor(cursor);
    }

    /**
     * Stop any active user interface processing to avoid any inference with executing
     * activity in the background.
     */
    private CursorShape disableUserInput() {
        // The current cursor is returned so that enableUserInput can restore it.
        CursorShape cursor = getCursor();
        setCursor(CursorShape.WAIT_CURSOR);
        enableToolbars(false);
        enableMouseInput(false);
        beginUpdate();
        return cursor;
    }

    /** Called when a document was saved under a new name. */
    private void fireOnDocumentReopen(DocumentName oldName, DocumentName newName)
            throws OperationFailedException {
        // Each listener gets the old and the new name. A runtime exception from one listener is
        // logged, and the others are still called.
        if (mInternalExtensionListeners != null) {
            int cnt = mInternalExtensionListeners.size();
            for (int i = 0; i < cnt; i++) {
                InternalEditorExtensionListener listener =
                        mInternalExtensionListeners.get(i);
                try {
                    listener.onDocumentReopen(oldName, newName);
                } catch (RuntimeException e) {
                    Debug.reportException("The InternalEditorExtensionListener threw a"
                            + " runtime exception in onDocumentNameChanged().", e);
                }
            }
        }
    }

    abstract void updateCaption();

    /**
     * Create the specified document on the server.
     * @param params The STorageOperationParameters
     * @param document The document
     * @return the open data of the new document.
     */
    private EditorActionOpenData createDocument(StorageOperationParameters params,
            Document document) throws DocumentStorageException,
            OperationAbortedException, OperationFailedException {
        // The loop retries as long as the UI storage exception handler returns true, for example
        // after it has changed the parameters. Otherwise the storage exception is thrown. An
        // IOException ends the loop as a failure.
        for (;;) {
            try {
                MTextRawDocumentWriter rawWriter = createRawWriter();
                CharArrayReaderWriter readerWriter = new CharArrayReaderWriter();
                rawWriter.saveDocument(document, readerWriter);
                Content content = new Content();
                // The raw text becomes the main content in UTF-8, and the embedded objects are
                // stored next to it in the same content.
                content.setMainContent(readerWriter.toReader(), "UTF-8");
                document.getEmbeddedObjects().saveToContent(content);
                
                return getServerSideProvider().createDocument(
                        (String) document.getPropertyValue(
                                DocumentProperty.TEMPORARY_DOCUMENT_KEY, null),
                        document.getBase(), params.getDocumentName(), document
                                .getDescription(), content, document.getUserDefinedProperties(),
                                params.getPassword(), params.isOverwrite(), document.isVersioning());
            } catch (DocumentStorageException e) {
                if (!getUI().handleStorageException(StorageOperation.SAVEAS, this,
                        params, e)) {
                    throw e;
                }
            } catch (IOException e) {
                throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A null result means the dialog was cancelled.
     */
    private StorageOperationParameters showSaveAsDialog() {
        ShowSaveAsDialogRunnable r = new ShowSaveAsDialogRunnable();
        SwingUIUpdate.modifyUI(r, true);
        return r.getResult();
    }

    /**
     * With a server: input form, validation, listeners under the new name, create, close in reopen
     * mode, rename, reopen. The extension close and open callbacks are skipped because of the
     * reopen flags. Internal listeners hear about the rename last, once the document is usable
     * under the new name.
     */
    private void performSaveAs(StorageOperationParameters params)
            throws OperationFailedException {
        getEditorView().saveInteractiveForm();
        checkValidationErrors();
        if (getServerSideProvider() != null) {
            if (params == null)
                params = showSaveAsDialog();
            if (params == null)
                throw new OperationAbortedException("Save canceled.");
            Document doc = getDocument();
            DocumentName oldName = doc.getName();

            fireEditorListenersBeforeSave(params.getDocumentName());

            EditorActionOpenData data = createDocument(params, doc);
            fireDocumentClosed(doc, false, true);

            doc.setName(data.getDocName());
            // The newly created document is never left protected, even if the old one was.
            doc.setProtected(false);
            assignDocumentProperties(data, doc);

            // notify the listeners in reopen mode
            fireDocumentOpened(doc, true);
            updateCaption();
            performRefresh(true, null);
            // The modified flag is cleared only after the refresh, so the refresh does not leave
            // the document marked as changed.
            doc.setModified(false);
            fireOnDocumentReopen(oldName, data.getDocName());
        } else {
            // Without a server provider, Save As only picks a local file and then runs the normal
            // save.
            if (mEditedFile == null)
                mEditedFile = showSaveFileDialog();
            if (mEditedFile == null)
                throw new OperationAbortedException("Save canceled.");
            performSave();
        }
    }

    private void performOpenDialog() throws OperationFailedException {
        IServerSideProvider serverSideProvider = getServerSideProvider();
        if (serverSideProvider != null) {
            IOpenDialog dlg = null;
            try {
                UI ui = getUI();
                IProgress progress = new EditorProgress(this,
                        ProgressOptions.OPTIONS_WAIT_CURSOR);
                try {
                    progress.start();
                    dlg = getDialogFactory().newOpenDialog(this, getWindow(), ui,
                            serverSideProvider,
                            getDocument().getName().getFolderName());
                } finally {
                    progress.stop();
                }
                // Any dialog result other than 1 cancels the operation.
                if (dlg.execute() != 1) {
                    throw new OperationAbortedException("Save canceled.");
                }
                StorageOperationParameters params = new StorageOperationParameters(dlg
                        .getDocumentName(), false);
                params.setPassword(ui.getCurrentDocumentPassword());
                params.setReadOnly(dlg.isReadOnly());
                EditorActionOpenData openData = ui.openDocument(serverSideProvider,
                        this, params);
                performOpen(openData);
            } finally {
                // The dialog is destroyed on every path, including cancel and failure.
                if (dlg != null)
                    dlg.destroy();
            }
        }
    }

    /**
     * The editor is closed only after a successful save. A failure leaves it open. The error is
     * shown only when the exception asks for it, and it is not passed on.
     */
    private void performSaveAndClose() throws OperationFailedException {
        if (isMleMode()) {
            performCloseMleMode();
        } else {
            try {
                performSave();
                performClose(false, true);
            } catch (OperationFailedException ex) {
                if (ex.isShowError()) {
                    Debug.reportException("Operation failed.", ex);
                    errorMessage(ex.toString(), "unknownerror.htm", ex.getMessageType());
                }
            }
        }
    }

    private void performExport() throws OperationFailedException {
        ExportFileInformation exportFile = showExportFileDialog();
        if (exportFile != null) {
            IProgress progress = new EditorProgress(this,
                    ProgressOptions.OPTIONS_WAIT_CURSOR);
            try {
                progress.start();
                performExport(exportFile, true);
            } finally {
                progress.stop();
            }
        }
    }

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    void setStatusLine(StatusLine statusLine) {
        mStatusLine = statusLine;        
    }
    
    /**
     * Returns the list of available bullet symbol fonts, by default only including
     * bullets which are likely to be shown correctly.
     */
    HashMap readDefaultGraphicsBulletProperties() {
        FolderName base = getDocument().getBase();
        return MTextBulletsSettingsReader.readDefaultGraphicsBulletProperties(
                getResourceProvider(), getConfiguration(), base
            );
    }

    /**
     * Returns the list of available bullet symbol fonts, by default only including
     * bullets which are likely to be shown correctly.
     */
    HashMap readDefaultBulletProperties() {
        FolderName base = getDocument().getBase();
        return MTextBulletsSettingsReader.readDefaultBulletProperties(
                getResourceProvider(), getConfiguration(), base
            );
    }

    /** Returns the editor's view zoom.*/
    public double getZoom() {
        return getEditorView().getZoom();
    }

    /** Sets the editor's view zoom.*/
    public void setZoom(double value) {
        // Nothing happens when the zoom is unchanged. The vertical ruler may be absent, but the
        // horizontal ruler must exist.
        if (value != getEditorView().getZoom()) {
            getEditorView().setZoom(value);
            mHorzRuler.repaint();
            if (mVertRuler != null)
                mVertRuler.repaint();
            // The option stores a whole percentage, truncated: 1.25 gives 125 and 0.333 gives 33.
            // It is written to storage only when that percentage changes.
            int optionValue = (int)(100.0 * value);
            if (optionValue != mOptions.getZoom()) {
                mOptions.setZoom(optionValue);
                getOptionStorage().saveOption(mOptions.getOption("Zoom"));
            }
        }
    }
    
    /**
     * Adds the specified editor lifecycle listener.
     * @param listener The listener to add.
     */
    public void addEditorListener(IEditorListener listener) {
        // A null listener is ignored. The list is created on first use.
        if (listener == null) {
            return;
        }
        if (mListeners == null) {
            mListeners = new ArrayList();
        }
        mListeners.add(listener);
    }
    
    /**
     * Removes the specified listener.
     * @param listener The listener to be removed.
     */
    public void removeEditorListener(IEditorListener listener) {
        // A local copy of the field, so one reference is used for both the null check and the
        // removal.
        ArrayList listeners = mListeners;
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }
    
    
    /**
     * Fires the "document opened" notification for all registered listeners.
     * @param document The newly opened document.
     */
    void fireDocumentOpened(Document document, boolean reopened) {
        if (mListeners != null) {
            // Iterating over a copy lets listeners add or remove listeners during the
            // notification.
            ArrayList listeners = (ArrayList) mListeners.clone();
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                IEditorListener listener = (IEditorListener) listeners.get(i);
                listener.documentOpened(this, document);
            }
        }
        
        DocumentName name = document.getName();
        IServerSideProvider provider = getServerSideProvider();
        if (provider != null) {
            // The editor extension is set up after the lifecycle listeners and before the
            // extension listeners are told.
            provider.setupEditorExtension(this, name);
            
        }
        // On a reopen after Save As, the extension listeners are not told again.
        if (!reopened && mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                try {
                    EditorContext editorContext = getEditorContext(document.getName(), BlockClose.PERFORM);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            listener.afterDocumentOpened(editorContext);
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " afterDocumentOpened().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                }
            }
        }
        
        // The resource provider is wrapped per document and is set back to null when the document
        // closes.
        setResourceProvider(document.wrapResourceProvider(getResourceProvider()));
        Caret caret = getCaret();
        caret.fireDocumentOpened();
        
        updateAttachmentServices();
    }

    private void updateAttachmentServices() {
        DocumentName documentName = getDocumentName();
        if (documentName != null) {
            // Attachment services are updated only when a document name is available.
            updateAttachmentServices(getEditorContext(documentName, BlockClose.IGNORE));
        }
    }

    /** Update the attachment services. */
    abstract void updateAttachmentServices(EditorContext context);

    /**
     * Fires the "document closed" notification for all registered listeners.
     * @param document The closed document.
     */
    void fireDocumentClosed(Document document, boolean showDialog, boolean willReopen)
            throws OperationFailedException {
        // On a reopen, extension listeners are not told about the close, matching
        // fireDocumentOpened. Their runtime exceptions are logged and do not stop the close.
        if (!willReopen && mExtensionListeners != null) {
            int cnt = mExtensionListeners.size();
            if (cnt > 0) {
                CursorShape cursor = disableUserInput();
                try {
                    EditorContext editorContext = getEditorContext(document.getName(), BlockClose.IGNORE);
                    for (int i = 0; i < cnt; i++) {
                        EditorExtensionListener listener = mExtensionListeners.get(i);
                        try {
                            listener.beforeDocumentClosed(editorContext);
                        } catch (RuntimeException e) {
                            Debug.reportException("The Editor Extension Listener "
                                    + listener + " threw a runtime exception in"
                                    + " beforeDocumentClosed().", e);
                        }
                    }
                } finally {
                    enableUserInput(cursor);
                }
            }
        }
        
        if (mSpellCheckDialog != null) {
            mSpellCheckDialog.setVisible(false);
        }

        // Per-document dialogs and cached search folders are dropped so the next document builds
        // them again.
        mBausteinSearchDialog = null;
        mPictureDialog = null;
        mBausteinSearchFolderRoot = null;
        mBausteinSearchFolderSelection = null;
        
        if (mListeners != null) {
            ArrayList listeners = (ArrayList) mListeners.clone();
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                IEditorListener listener = (IEditorListener) listeners.get(i);
                try {
                    // A failure from one listener is shown if requested, and the remaining
                    // listeners are still notified.
                    listener.documentClosed(this, document);
                } catch (OperationFailedException e) {
                    if (e.isShowError()) {
                        errorMessage(e.getLocalizedMessage(),
                                "errorclosingdocument.htm", e.getMessageType());
                    }
                }
            }
        }
        // Extensions belong to the closed document. The next open sets them up again.
        mEditorExtension = null;
        mPreviewExtension = null;
        
        // The matching preview window is closed only when the auto-close option is set.
        if (internalGetOptions().isAutoClosePreview()) {
            PreviewWindow wnd = getUI().findPreviewWindow(document.getName());
            if (wnd != null)
                wnd.close(showDialog);
        }
        if (mStyleListUpdater != null)
            mStyleListUpdater.reset();

        setResourceProvider(null);
        getExecutionEnvironment().reset();
    }

    public String[] getBausteinSearchFolderRoot() {
        // Evaluated lazily from the options. A null result is not cached, so the options are read
        // again on the next call.
        if (mBausteinSearchFolderRoot == null) {
            mBausteinSearchFolderRoot = 
                evaluateBausteinSearchFolderOption(mOptions.getBausteinSearchTreeRoot());
        }
        return mBausteinSearchFolderRoot;
    }

    public String[] getBausteinSearchFolderSelection() {
        if (mBausteinSearchFolderSelection == null) {
            mBausteinSearchFolderSelection = 
                evaluateBausteinSearchFolderOption(mOptions.getBausteinSearchTreeSelection());
        }
        return mBausteinSearchFolderSelection;
    }

    private String[] evaluateBausteinSearchFolderOption(String value) {
        // A null or empty option gives null, not an empty array.
        if (value == null || value.length() == 0) {
            return null;
        }
        // The value is split on single backslashes. For the text A\B\\C the result is {"A", "B",
        // "C"}, because empty parts are dropped.
        StringTokenizer tok = new StringTokenizer(value, "\\");
        ArrayList array = new ArrayList();
        while (tok.hasMoreTokens()) {
            String next = tok.nextToken();
            if (next.length() > 0) {
                array.add(next);
            }
        }
        return (String[]) array.toArray(new String[array.size()]);
        
    }

    public void setBausteinSearchFolderRoot(String[] bausteinSearchFolderRoot) {
        mBausteinSearchFolderRoot = bausteinSearchFolderRoot;
    }

    public void setBausteinSearchFolderSelection(String[] bausteinSearchFolderSelection) {
        mBausteinSearchFolderSelection = bausteinSearchFolderSelection;
    }

    public boolean isConfirmSaveChanges() {
        return internalGetOptions().isConfirmSaveChanges();
    }

    public void setConfirmSaveChanges(boolean value) {
        internalGetOptions().setConfirmSaveChanges(value);
    }
    
    public boolean isCheckDocumentErrorWhenSave() {
        // A temporary override takes precedence. Only UNDEFINED falls back to the stored option.
        switch (mShowValidationErrorsOverride) {
            case UNDEFINED:
                return internalGetOptions().isCheckDocumentErrorWhenSave();
            case TRUE:
                return true;
            case FALSE:
                return false;
        }
        return internalGetOptions().isCheckDocumentErrorWhenSave();
    }

    @Override
    void procedureExecutionFinished() {
        super.procedureExecutionFinished();
        // The search root is cleared after a procedure runs, so it is read again from the options
        // on the next use.
        mBausteinSearchFolderRoot = null;
    }

    abstract void applyDetachableToolbarsOption(boolean newValue);

    /** Called to signal the start of an update. */
    @Override
    public void beginUpdate() {
        // Calls nest. Each beginUpdate needs one endUpdate, and an update is in progress while the
        // count is above zero.
        mUpdating++;
    }

    /** Called to signal the end of an update. */
    @Override
    public void endUpdate() {
        mUpdating--;
    }

    /** Returns true if an update is in progress. */
    @Override
    public boolean isUpdating() {
        if (mUpdating > 0)
            return true;
        return false;
    }

    public void setEditedFile(File editedFile) {
        mEditedFile = editedFile;
    }

    /** Implementation of the abstract method. */
    @Override
    AbstractUIAction actionByName(String prefix, String name) {
        // Only the prefixes Action and EditorAction are resolved, in any letter case. Any other
        // prefix gives null.
        if (("Action".equalsIgnoreCase(prefix)
                || "EditorAction".equalsIgnoreCase(prefix))) {
            return (EditorAction.fromName(name));
        }
        return (null);
    }

    FolderAccessRights getDocumentAccessRights() {
        return mAccessRights;
    }

    abstract void performCopyInDocumentStructure() throws OperationFailedException;

    abstract void performCutInDocumentStructure() throws OperationFailedException;

    @Override
    protected AutoexecProcedureTargetType getAutoexecProcedureTargetType() {
        return AutoexecProcedureTargetType.EDITOR;
    }

    public void setStatusMessage(String value) {
        if (mStatusLineMessage != null)
            mStatusLineMessage.setText(value);
    }

    public String getStatusMessage() {
        // With no status label, an empty string is returned instead of null.
        return mStatusLineMessage == null ? "" : mStatusLineMessage.getText();
    }
}
