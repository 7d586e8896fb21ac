package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.ui.dialog.IMessageDialog;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.IncrementalFormatter;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent,
        IFavouritesLoadedListener {

    /**
     * Default for whether closing the editor on exit may be canceled.
     */
    public static boolean MAY_CANCEL_EDITOR_ON_EXIT = true;

    /**
     * Editor view for editing the document.
     */
    EditorView mEditorView;

    /**
     * Maximum time in milliseconds for reloading a document.
     */
    private int mMaxReloadDocumentTime = 15000;

    /**
     * Flag indicating whether the last validation of the document produced
     * errors or warnings.
     */
    private boolean mValidationError = false;

    /**
     * If set to true and the last validation produced errors, the document
     * is refreshed before the save confirmation.
     */
    private boolean mRevalidateBeforeSave = false;

    /**
     * Name of edited file.
     */
    File mEditedFile;

    /**
     * Editor extension for this editor window.
     */
    private IEditorExtension mEditorExtension;

    /**
     * Preview extension for editor window to be transferred to preview windows.
     */
    private IPreviewExtension mPreviewExtension;

    /**
     * Options for editor window.
     */
    EditorOptions mOptions;

    private HyphenationEngine mHyphenationEngine;

    /**
     * Spellchecker engine.
     */
    private SpellcheckerEngine mSpellcheckerEngine;

    /**
     * Flag to recognize recursive execution of on close done model.
     */
    private boolean mOnCloseExecuting;

    /**
     * On close done model to be executed when the editor is closed, or null, if
     * no on done model is defined.
     */
    private ResourceInfo mOnCloseDoneModel;

    /**
     * Set when exit was requested during mle editing.
     */
    private Boolean mExitAfterMLE;

    /**
     * Shows a preview window for the given preview, hands it this editor's preview extension and
     * runs the preview autoexec procedure in it.
     */
    protected PreviewWindow showPreviewWindow(DocumentName name, IPreview preview) throws OperationFailedException {
        UI ui = getUI();
        ShowWindowConfiguration config = new ShowWindowConfiguration();
        config.setDocumentUserInformation(getUserInformation());
        PreviewWindow wnd = ui.showPreviewWindow(config, name, preview, true, getMTextClient());
        // The window's preview extension is replaced only when it differs from this editor's.
        if (mPreviewExtension != null && mPreviewExtension != wnd.getPreviewExtension()) {
            wnd.setPreviewExtension(mPreviewExtension);
        }
        wnd.setOpenFromStandaloneUI(isOpenFromStandaloneUI());
        String autoexec = getPreviewAutoexecProcedure();
        Object arguments[] = getPreviewAutoexecParameters();
        // A failing autoexec procedure is only logged, and the preview window is still returned.
        try {
            wnd.executeAutoexec(preview.getOriginalProject(), autoexec, arguments);
        } catch (ProcedureInterpretException e) {
            Debug.reportException("Execute procedure failed. ", e);
        }
        return wnd;
    }

    private void performPrint(PrintCommandParameters parameters, boolean showDialog) throws OperationFailedException {
        setMetadataViolationBlacklist(getDocument());
        
        EditorProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            
            performRefreshDataModels(false);
            
            boolean doPrint = true;
            
            // do in extension:
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                // The extension returns true when it has handled printing itself, and then the
                // normal print path is skipped.
                doPrint = !((IAppletEditorExtension) mEditorExtension).printDocument(this);
            } 
            
            if (doPrint) {
                IPreview preview = parameters == null ? preparePreview()
                    : preparePreview(parameters.getMfdDestinationName(), parameters.getAdditionalDestinationsNames());
                if (preview != null) {
                    // With showPreview the print is done from the preview window, and the error
                    // check below is not applied.
                    if (parameters != null && parameters.isShowPreview()) {
                        PreviewWindow wnd = showPreviewWindow(getDocument().getName(), preview);
                        wnd.performAction(showDialog ? PreviewAction.PRINT_DIALOG : PreviewAction.PRINT, parameters);
                    } else {
                        // Formatting errors abort printing after they have been listed in the
                        // errors dialog, so nothing is printed from a faulty preview.
                        if (preview.getErrors() != null) {
                            List<MTextFormatException> errors = preview.getErrors();
                            if (errors != null && errors.size() > 0) {
                                MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                                errorArray = errors.toArray(errorArray);
                                getDialogFactory().showErrorsDialog(getWindow(), errorArray);
                            }
                            
                            throw new OperationAbortedException(MessageFormat.format("Error formatting document {0} for printing.", getDocument().getName()),
                                    formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", getDocument().getName()));
                        }
                        
                        print(preview, parameters, showDialog, progress);
                    }
                }
            }
            
        } finally {
            progress.stop();
        }
        // Reached only when printing did not throw; the progress has already been stopped by the
        // finally block.
        String messageId = hasAdditionalDestinations(parameters) ? "MESSAGE_PRINT_AND_PRINT_REMOTE_SUCCESS" : "MESSAGE_PRINT_SUCCESS";
        setStatusMessage(formatMessage(messageId, new String[] { getDocument().getName().getName() }));
        
    }

    /**
     * True only when at least one additional destination name is given.
     */
    private boolean hasAdditionalDestinations(PrintCommandParameters parameters) {
        if (parameters == null) {
            return false;
        }
        String[] destinations = parameters.getAdditionalDestinationsNames();
        if (destinations == null || destinations.length == 0) {
            return false;
        }
        return true;
    }

    private void performRemotePrint(RemotePrintConfiguration config) throws OperationFailedException {
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            
            boolean doPrint = true;
            // do in extension:
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                doPrint = !((IAppletEditorExtension) mEditorExtension).printDocumentRemote(this);
            }
            
            if (doPrint) {
                
                String localPrinterName = config.getLocalPrinterName();
                // A printer chosen in the dialog replaces the configured one. A null choice means
                // the user cancelled, and the choice is stored as the default for next time.
                if (config.isShowDialog()) {
                    UIOptions uiOptions = getUIOptions();
                    localPrinterName = getDialogFactory().showPrinterSelectionDialog(getWindow(), uiOptions.getLastSelectedOmsLocalPrinter());
                    if (localPrinterName == null) {
                        throw new OperationAbortedException();
                    }
                    uiOptions.setLastSelectedOmsLocalPrinter(localPrinterName);
                }

                // The document is written and read back as UTF-8; both charsets must match, or
                // non-ASCII text is garbled in the printed source.
                ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
                saveDocument(output, "UTF-8");
                ByteArrayInputStream content = output.toInputStream();
                try {
                    InputStreamReader contentReader = CharsetHelper.newInputStreamReader(content, "UTF-8");
                    SourceContent source = new SourceContent(contentReader);
                    
                    // write embedded objects into the source content
                    Document doc = getDocument();
                    doc.writeEmbeddedObjects(source);
                    try {
                        MultiProperties props = getExecutionEnvironment().getPrintParams();
                        // The selected printer is passed as a print parameter. A property set is
                        // created only when there are no print params but a printer is known.
                        if (localPrinterName != null) {
                            if (props == null) {
                                props = new MultiProperties();
                            }
                            props.setProperty("*MT-SELECTED-PRINTER", localPrinterName);
                        }
                        
                        getServerSideProvider().printDocumentContent(
                                config.getDestinationName(),
                                config.getAdditionalDestinationsNames(),
                                doc,
                                doc.getName(),
                                props,
                                doc.getDocumentMetadata(), source,
                                getDebugger());
                    } catch (RemotePrintFailedException e) {
                        List<MTextFormatException> errors = e.getErrors();
                        
                        // With formatting errors the user sees them and the print is aborted. Any
                        // other remote failure is rethrown unchanged.
                        if (errors != null && errors.size() > 0) {
                            MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                            errorArray = errors.toArray(errorArray);
                            getDialogFactory().showErrorsDialog(getWindow(), errorArray);

                            throw new OperationAbortedException(MessageFormat.format("Error formatting document {0} for printing.", getDocument().getName()),
                                    formatMessage("MESSAGE_PRINT_FORMATTING_ERROR", getDocument().getName()));
                        }
                        throw e;
                    }
                } catch (IOException e) {
                    Debug.reportException("Error printing document. ", e);
                    throw new OperationFailedException(e);
                } finally {
                    // Errors while closing the in-memory streams are ignored so that they do not
                    // hide the print result or failure.
                    try {
                        content.close();
                        output.close();
                    } catch (IOException e) {
                        /* ignore */
                    }
                }                
            }            
        } finally {
            progress.stop();
        }
        setStatusMessage(formatPrintSuccessMessage(getDocumentName(), config));
    }

    /**
     * Prints the prepared preview.
     */
    abstract void print(IPreview preview, PrintCommandParameters parameters, boolean showDialog, IProgress progress)
            throws OperationFailedException;

    @SuppressFBWarnings("SECPTI")
    private void performPDFExport() throws OperationFailedException {
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);

        File textWork = getConfiguration().getTextWork();
        if (!textWork.exists()) {
            textWork.mkdirs();
        }
        
        // The export goes to the text work directory under the escaped document name. For a
        // document named "Letter" the file is "Letter.pdf", and the range 1 to Integer.MAX_VALUE
        // covers all pages.
        File exportFileName = new File(textWork, FilenameEscaper.escape(getDocument().getName().getName()) + ".pdf");
        ExportFileInformation exportInfo = new ExportFileInformation(
                exportFileName, ExportFileFormat.PDF, new PageRange(1, Integer.MAX_VALUE), true);
        try {
            progress.start();
            performExport(exportInfo, true);
        } finally {
            progress.stop();
        }
    }

    /**
     * Shows the save-confirm dialog for a modified document with errors.<br/>
     * The dialog is shown only for a modified, unprotected document.
     * 
     * @return result of the dialog, 2 if no dialog was shown
     */
    public int showSaveConfirmErrorsDialog() {
        Document d = getDocument();
        if (d != null && !d.isProtected() && d.isModified()) {
            SaveConfirmErrorsRunnable r = new SaveConfirmErrorsRunnable();
            SwingUIUpdate.modifyUI(r, true);
            return r.getResult();
        }
        // 2 is returned when no dialog is needed, which is the same code the dialog uses for
        // saving.
        return 2;
    }

    /**
     * Lists each model that has errors, with one indented line per message. For a model "A" with
     * two errors the result is "A:\n     msg1\n     msg2\n".
     */
    private String getFormattedModelErrors() {
        List<ModelStartMark> models = getDocument().getModels();
        StringBuilder sb = new StringBuilder();
        for (ModelStartMark model : models) {
            int errorCount = model.getErrorCount();
            if (errorCount > 0) {
                sb.append(model.getModelName() + ":");
                for (int i = 0; i < model.getErrorCount(); i++) {
                    String msg = model.getError(i).getMessage();
                    sb.append("\n");
                    sb.append("     ");
                    sb.append(msg);
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Shows the save-confirm dialog for saving changes.
     * 
     * @return result of the executed dialog
     */
    public int showSaveConfirmationDialog(boolean showCancel) {
        SaveConfirmationRunnable r = new SaveConfirmationRunnable(showCancel);
        SwingUIUpdate.modifyUI(r, true);
        return r.getResult();
    }

    void performCheckSaveChanges() throws OperationFailedException {
        performCheckSaveChanges(true);
    }

    /**
     * Asks the user whether to save the changes of the current document and
     * acts on the answer.
     */
    void performCheckSaveChanges(boolean showCancel) throws OperationFailedException {
        Document document = getDocument();
        if (document == null) {
            return;
        }
        setMetadataViolationBlacklist(document);
        // A refresh before the dialog lets the dialog reflect the current validation state, but
        // only after a failed validation and only when this is enabled.
        if (mValidationError && mRevalidateBeforeSave) {
            performRefresh(true, null);
        }
        int rc = showSaveConfirmationDialog(showCancel);
        // Dialog codes: 2 saves, 8 discards, 32 opens the spellcheck dialog and then aborts the
        // save, 128 aborts the close. Any other code does nothing.
        switch (rc) {
        case 2:
            performSave(false);
            break;
        case 8:
            // Clearing the modified flag keeps later checks from asking about the discarded
            // changes again.
            document.setModified(false);
            break;
        case 32:
            performSpellcheckDialog(true);
            throw new OperationAbortedException("Save canceled.");
        case 128:
            throw new OperationAbortedException("Editor close canceled.");
        default:
            break;
        }
    }

    public boolean confirmModelDeletion(boolean cut) {
        Document d = getDocument();
        if (d != null) {
            // With confirmation turned off in the options, deletion proceeds without asking.
            if (!mOptions.isConfirmModelDeletion()) {
                // no need to confirm deletion - proceed
                return true;
            }
            IMessageDialog dlg = getDialogFactory().newMessageDialog(cut ? "confirmcutmodel.htm" : "confirmdeletemodel.htm", getWindow(), 1, 10);
            String messageId;
            if (cut) {
                if (isDocumentStructureVisible()) {
                    messageId = "CONFIRM_CUT_MODELS_TEXT_SEE_STRUCTURE";
                } else {
                    messageId = "CONFIRM_CUT_MODELS_TEXT";
                }
            } else if (isDocumentStructureVisible()) {
                messageId = "CONFIRM_DELETE_MODELS_TEXT_SEE_STRUCTURE";
            } else {
                messageId = "CONFIRM_DELETE_MODELS_TEXT";
            }
            dlg.setMessage(formatMessage(messageId, getDocument().getName().getName()));
            dlg.setCaption(formatMessage("CONFIRM_DELETE_MODELS_TITLE"));
            dlg.setDefaultButton(2);
            dlg.setCancelButton(8);
            // Button 2 confirms. Button 8, any other result and a missing document all refuse the
            // deletion.
            int rc = dlg.execute();
            switch (rc) {
            case 2:
                return true;
            case 8:
                return false;
            }
        }
        return false;
    }

    /**
     * Internal method to perform a close of the editor with the
     * default close save changes flag. 
     * To override the condition in a specific implementation call
     * {@link #performClose(boolean, boolean, boolean)}
     * @param checkSaveChanges
     * @param executeOnClose
     * @throws OperationFailedException
     */
    public void performClose(boolean checkSaveChanges, boolean executeOnClose) throws OperationFailedException {
        performClose(checkSaveChanges, executeOnClose, MAY_CANCEL_EDITOR_ON_EXIT);
    }
    
    /**
     * Internal method to perform a close of the editor with a given close save-changes flag
     * @param checkSaveChanges
     * @param executeOnClose
     * @param mayCancel
     * @throws OperationFailedException
     */
    public void performClose(boolean checkSaveChanges, boolean executeOnClose, boolean mayCancel) throws OperationFailedException {
        // In mle mode only the mle editing is closed; the window stays open and the extension is
        // not notified.
        if (isMleMode()) {
            closeMleMode();
        } else {
            // A close that is already running, or an explain in progress, makes a second close a
            // no-op.
            if (isClosing() || isExplaining()) {
                return;
            }
            IAppletEditorExtension appletEditorExtension = null;
            if (mEditorExtension != null && mEditorExtension instanceof IAppletEditorExtension) {
                appletEditorExtension = (IAppletEditorExtension) mEditorExtension;
            } 
            // Order matters. The extension is told before the on-close model and the save check
            // run. If either throws, for example when the user cancels, closeEditor and dispose
            // are skipped and the editor stays open.
            if (appletEditorExtension != null) {
                // notify extension to prepare close:
               appletEditorExtension.preCloseEditor(this);
            }
            if (executeOnClose) {
                performExecuteOnCloseDoneModel();
            }
            if (checkSaveChanges) {
                performCheckSaveChanges(mayCancel);
            }
            if (appletEditorExtension != null) {
                // notify extension that close is done:
                appletEditorExtension.closeEditor(this);
            }
            dispose();
        }
    }

    /**
     * Executes the on done model, if set.
     */
    private void performExecuteOnCloseDoneModel() throws OperationFailedException {
        // The flag blocks re-entry while the model runs. The model is cleared only after a normal
        // return, so if it throws it stays set and runs again on the next close or open.
        if (!mOnCloseExecuting && mOnCloseDoneModel != null) {
            mOnCloseExecuting = true;
            try {
                performExecuteDoneModel(mOnCloseDoneModel, true);
            } finally {
                mOnCloseExecuting = false;
            }
            // execute only once:
            mOnCloseDoneModel = null;
        }
    }

    /**
     * Exits the editor; in mle mode only the mle editing is closed and the
     * exit request is remembered.
     */
    void performExit(boolean showDialog) throws OperationFailedException {
        if (isMleMode()) {
            closeMleMode();
            // A null value means no exit is pending. Otherwise it holds the showDialog flag for
            // the exit requested during mle editing.
            mExitAfterMLE = Boolean.valueOf(showDialog);
        } else {
            UI ui = getUI();
            
            // The close runs the on-close model and the save check. If it throws, for example on
            // cancel, the application exit below is skipped.
            performClose(true, true);
            
            super.performExit(ui, showDialog);
        }
    }

    /**
     * Performs a close of the MLE editing mode. Is only allowed, when
     * mle editing is active.
     * @throws OperationFailedException
     */
    private void performCloseMleMode() throws OperationFailedException {
        if (isMleMode()) {
            closeMleMode();
        } else {
            throw new OperationFailedException("Close MLE failed, because the editor is not in mle mode.", formatMessage("ERROR_NOT_IN_MLE_MODE"));
        }
    }

    void performRefreshDataModels(boolean refocus) throws OperationFailedException {
        // The refresh runs only when saving the interactive form succeeds. The focused field is
        // remembered by name and focused again after the refresh.
        if (getEditorView().saveInteractiveForm()) {
            String focusField = null;
            if (refocus) {
                focusField = getEditorView().getFocusedInteractiveField();
            }
            performRefresh(true, null);
            if (focusField != null) {
                getEditorView().focusInteractiveField(focusField);
            }
        }
    }

    abstract void performToggleFormFocus();

    /**
     * Builds a new document from the open data and loads the content into it. An
     * mleEditingPosition of -1 is the plain, non-mle open.
     */
    private Document openDocumentStream(EditorActionOpenData data, int mleEditingPosition, ModelVisitor incrementalFormatter, List openErrors)
            throws OperationFailedException {
        IInternalDebugger debugger = createCheckOpenInTimeDebugger(mHyphenationEngine, mMaxReloadDocumentTime);
        MTextDocumentReaderConfiguration config = getUI().newReaderConfiguration(getMTextClient(), debugger);
        MTextFormattingDocumentReader reader = createFormattingDocumentReader();
        List errors = openErrors == null ? new ArrayList() : openErrors;
        try {
            GlobalSettings globalSettings = getGlobalSettings();
            SourceContent content = data.getContent();
            Document result = new Document(getUserInformation(), data.getDocName(), config.getNonProportionalFont(), globalSettings, getConfiguration().getEncoding());
            applyFormattingOptions(result);
            result.setPrintParams(data.getPrintParams());
            assignDocumentProperties(data, result);
            result = reader.loadDocument(result, config, globalSettings, data.getDocName(), content, errors, mleEditingPosition, incrementalFormatter);
            content.close();
            result.setProtected(data.isReadOnly());
            // With a caller-supplied list the load errors are only collected for the caller.
            // Without one they are shown here in an errors dialog.
            if (openErrors == null && !errors.isEmpty()) {
                MTextFormatException errorArray[] = new MTextFormatException[errors.size()];
                for (int i = 0; i < errorArray.length; i++) {
                    errorArray[i] = (MTextFormatException) errors.get(i);
                }
                IWindow window = getWindow();
                // Without a window of its own, for example before the editor is shown, the dialog
                // is parented to the active editor window, or to none if there is none.
                if (window == null) {
                    IEditorWindow activeWindow = getUI().getActiveWindow();
                    if (activeWindow != null) {
                        window = activeWindow.getWindow();
                    }
                }
                getDialogFactory().showErrorsDialog(window, errorArray);
            }
            List<MTextFormatException> dialogErrors = reader.getDialogErrors();
            // Dialog errors from the reader also count as a validation failure, while
            // document-level errors are looked for only in the load errors.
            setMetadataValidationState(!errors.isEmpty() || !dialogErrors.isEmpty(), hasDocumentLevelError(errors), result);
            // The debugger is created with the reload time limit. If it terminated during loading,
            // the open is aborted even though a document was built, after any error dialog has
            // already been shown.
            if (debugger.isTerminated()) {
                // debugger triggered while reading the document into the editor:
                // opening did not complete in time
                throw new OperationAbortedException("Opening the document did not complete in time.", getLocalizator().getString("DOCUMENT_OPEN_DID_NOT_COMPLETE"));
            }
            return result;
        } catch (UnsupportedEncodingException ex) {
            throw new OperationFailedException(ex);
        } catch (IOException ex) {
            throw new OperationFailedException(ex);
        } catch (MTextFormatException ex) {
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Opens the document in the data source.
     * @param source data source providing document
     * @throws OperationFailedException if an error occurs
     */
    public void openDocument(DocumentSource source) throws OperationFailedException {
        // the opened document is not tied to an edited file
        mEditedFile = null;
        // A document already built by the source is used as it is. Otherwise the source's document
        // data is read as a plain, non-mle open.
        Document document = source.getDocument();
        if (document != null) {
            document.ensureEditable();
            setDocument(document, source.getDocumentData().getAccessRights(), true);
            List openErrors = source.getOpenErrors();
            List errors = openErrors == null ? new ArrayList() : openErrors;
            setMetadataValidationState(!errors.isEmpty(), hasDocumentLevelError(errors), document);
        } else {
            openDocument(source.getDocumentData(), -1);
        }
    }

    /**
     * Opens the document contained in the input stream.
     * 
     * @param data
     *            data source for defining document to open
     * @throws OperationFailedException
     *             if an error occurs
     */
    public void openDocument(EditorActionOpenData data) throws OperationFailedException {
        // the opened document is not tied to an edited file
        mEditedFile = null;
        openDocument(data, -1);
    }

    void openDocument(EditorActionOpenData data, int mleEditingPosition) throws OperationFailedException {
        IncrementalFormatter incrementalFormatter = getIncrementalFormatter();
        Document document = openDocumentStream(data, mleEditingPosition, incrementalFormatter, data.getOpenErrors());
        // Online spelling is turned on only when the option is set and the spellchecker engine is
        // initialized.
        document.setOnlineSpelling(mOptions.isOnlineSpellcheck() && mSpellcheckerEngine.isInitialized());
        document.setModified(false);
        setDocument(document, data.getAccessRights(), true);
    }

    private IncrementalFormatter getIncrementalFormatter() {
        IncrementalFormatter incrementalFormatter = null;
        if (mEditorView != null) {
            incrementalFormatter = new IncrementalFormatter(mEditorView.getViewFactory(), mEditorView.getHyphenationEngine(), true);
        }
        return incrementalFormatter;
    }

    private void performOpen(EditorActionOpenData data) throws OperationFailedException {
        // Before the current document is replaced, its on-close model runs and the user may save.
        // Cancelling here aborts the open.
        if (getDocument() != null) {
            performExecuteOnCloseDoneModel();
            performCheckSaveChanges();
        }

        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        try {
            progress.start();
            openDocument(data);
            Document document = getDocument();
            assignDocumentProperties(data, document);
            document.setModified(false);
        } finally {
            progress.stop();
        }
        try {
            // A failing autoexec procedure is only logged, so the opened document stays open.
            executeAutoexec(getDocument().getBase(), null, null);
        } catch (ProcedureInterpretException e) {
            Debug.message(e.getMessage(), 3);
        }
        performLocatePosition(LocatePosition.EDITABLE_POSITION);
    }

    /**
     * Collects the model indices, the x of each position, from all selection parts. With no
     * selection the range at the active caret position is used.
     */
    private int[] getSelectedModels() {
        Caret caret = getCaret();
        MultiSelection selection = caret.getSelection();
        List toExplain = null;
        Document document = getDocument();
        for (int i = 0; i < selection.getSelectionCount(); i++) {
            Selection selPart = selection.getSelection(i);
            int from = selPart.getStart();
            int to = selPart.getEnd();
            if (toExplain == null) {
                toExplain = document.getModelPositions(from, to, false);
            } else {
                List next = document.getModelPositions(from, to, false);
                toExplain.addAll(next);
            }
        }
        if (toExplain == null) {
            // no selection - use the active caret position
            int from = caret.getActivePosition();
            int to = caret.getActivePositionEnd();
            toExplain = document.getModelPositions(from, to, false);
        }

        int[] modelsToExplain = new int[toExplain.size()];

        for (int i = 0; i < toExplain.size(); i++) {
            Point p = (Point) toExplain.get(i);
            modelsToExplain[i] = p.getX();
        }
        return modelsToExplain;
    }

    /**
     * Collects every model in the document, from offset 0 to the end offset.
     */
    private int[] getAllModels() {
        Document document = getDocument();
        List toExplain = document.getModelPositions(0, document.getEndOffset(), false);
        int[] modelsToExplain = new int[toExplain.size()];
        for (int i = 0; i < toExplain.size(); i++) {
            Point p = (Point) toExplain.get(i);
            modelsToExplain[i] = p.getX();
        }
        return modelsToExplain;
    }

    /**
     * Executes the explain command with the models of the current selection.
     * 
     * @return result of explain execution
     * @throws OperationFailedException
     *             if an error occurs
     */
    private EditorExplainResult performExplainCurrent() throws OperationFailedException {
        int[] modelsToExplain = getSelectedModels();
        return performExplain(modelsToExplain, false);
    }

    abstract int[] getSelectedDocumentStructureModels();

    abstract boolean isDocumentStructureMultiSelection();

    private EditorExplainResult performExplainSelectedInDocumentStructure() throws OperationFailedException {
        int[] selected = getSelectedDocumentStructureModels();
        // With nothing selected in the document structure, a result without models is returned
        // instead of running explain.
        if (selected != null && selected.length > 0) {
            return performExplain(selected, false);
        } else {
            return new EditorExplainResult(null);
        }
    }
}
