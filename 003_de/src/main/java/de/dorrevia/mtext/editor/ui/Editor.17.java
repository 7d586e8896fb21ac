package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.ExportFormat;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.model.SpellcheckerEngineListener;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.ui.dialog.IMessageDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISaveAsDialog;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;
import de.dorrevia.mtext.format.dataprovider.RootDataProvider;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class Editor extends AbstractWindow implements IEditorWindow,
        IProgressParent, IFavouritesLoadedListener {
    /**
     * Set elsewhere from validation and blacklist checks. The save confirmation dialogs read them
     * to decide whether to ask and what error text to show.
     */
    private boolean mValidationError = false;
    private boolean mBlacklistError = false;
    EditorOptions mOptions;

    private static class TableSelection {
        private final ArrayList<RowSelection> mRows = new ArrayList<RowSelection>();
        private RowSelection mLastAdded = null;

        public int count() {
            return mRows.size();
        }

        private void createRow(int row) {
            mLastAdded = new RowSelection(row);
            mRows.add(mLastAdded);
        }

        /**
         * Cells go to the row with the same index, even when that row was selected earlier.
         * mLastAdded is only a shortcut for consecutive cells of one row. Rows keep the order in
         * which they were first seen, not their index order.
         */
        public void add(int row, TableCell cell) {
            if (mLastAdded == null) {
                createRow(row);
            } else if (mLastAdded.getRowIndex() != row) {
                mLastAdded = null;
                for (int i = 0; i < count(); i++) {
                    RowSelection r = get(i);
                    if (r.getRowIndex() == row) {
                        mLastAdded = r;
                        break;
                    }
                }
                if (mLastAdded == null) {
                    createRow(row);
                }
            }
            mLastAdded.add(cell);
        }

        public RowSelection get(int idx) {
            return mRows.get(idx);
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been added yet. Callers must check
         * count() first.
         */
        public RowSelection firstRow() {
            return get(0);
        }

        public RowSelection lastRow() {
            return get(count() - 1);
        }
    }

    private enum BlockClose {
        PERFORM, POSTPONE, IGNORE
    }

    private class SpellcheckerListener implements SpellcheckerEngineListener {
        @Override
        public void exceptionListUpdated() {
            // The listener may fire when no document is open, so a null document is skipped.
            Document document = getDocument();
            if (document != null) {
                document.updateSpelling();
            }
        }
    }

    private class SignDocumentDialogRunnable implements Runnable {
        private SignatureType mResult;
        private final SignatureType mDefaultType;
        private final DocumentUserInformation mUserInfo;

        public SignDocumentDialogRunnable(DocumentUserInformation userInfo,
                SignatureType defaultType) {
            mUserInfo = userInfo;
            mDefaultType = defaultType;
        }

        @Override
        public void run() {
            mResult = getDialogFactory().showSignatureDialog(getWindow(),
                    mUserInfo, mDefaultType, getUI()
                            .isSignaturePasswordRequired(getMTextClient()));
        }

        /**
         * Null until run() has completed.
         */
        public SignatureType getResult() {
            return mResult;
        }
    }

    private class ShowSaveAsDialogRunnable implements Runnable {
        StorageOperationParameters mResult;

        @Override
        public void run() {
            ISaveAsDialog dlg = null;
            // The outer finally destroys the dialog even when execute() throws. If creating the
            // dialog fails, dlg stays null and the exception propagates.
            try {
                UI ui = getUI();
                IProgress progress = new EditorProgress(Editor.this,
                        ProgressOptions.OPTIONS_WAIT_CURSOR);
                try {
                    progress.start();
                    Document document = getDocument();
                    DocumentName documentName = document.getName();
                    if (documentName.isNewDocumentName()) {
                        // Initialwert aus Variablen ermitteln
                        DataProvider defaultName = document
                                .getDataProvider("$Metadata."
                                        + MetadataNode.METADATA_EDITOR_NAME
                                        + "."
                                        + MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME);
                        // A missing or empty metadata value keeps the new-document name as it is.
                        // Otherwise the value has its variables resolved and is unescaped.
                        // Characters not allowed in a document name are replaced by a space, and
                        // the original folder is kept.
                        if (defaultName != null
                                && defaultName.getValue().length() > 0) {
                            String defaultNameValue = EditSet.resolveVariables(
                                    document.getVariableValues(),
                                    document.getDataProviderManager(),
                                    MTextCommand.UNKNOWN,
                                    defaultName.getValue(),
                                    0,
                                    EditSet.ResolveVariableOption.RESOLVE_ALL,
                                    null);
                            defaultNameValue = SpecialCharacterEscaper
                                    .unescapeSpecialCharacters(defaultNameValue);
                            defaultNameValue = DocumentNameValidator
                                    .makeValidDocumentName(defaultNameValue,
                                            ' ');
                            documentName = new DocumentName(
                                    documentName.getFolderName(),
                                    defaultNameValue);
                        }
                    }
                    dlg = getDialogFactory().newSaveAsDialog(Editor.this,
                            getWindow(), ui, getServerSideProvider(),
                            documentName, false);
                } finally {
                    // The wait cursor is stopped before the modal dialog runs, so it only covers
                    // building the default name and the dialog.
                    progress.stop();
                }
                // mResult stays null unless the dialog returns 1, so a null result means the
                // dialog was dismissed.
                if (dlg.execute() == 1) {
                    mResult = new StorageOperationParameters(
                            dlg.getDocumentName(), false);
                    mResult.setOverwrite(dlg.isOverwriteConfirmed());
                    mResult.setPassword(ui.getCurrentDocumentPassword());
                }
            } finally {
                if (dlg != null) {
                    dlg.destroy();
                }
            }
        }

        public StorageOperationParameters getResult() {
            return mResult;
        }
    }

    private class SaveConfirmationRunnable implements Runnable {
        private final boolean mShowCancel;
        private int mResult;

        public SaveConfirmationRunnable(boolean showCancel) {
            mShowCancel = showCancel;
        }

        /**
         * Returns 8 when no dialog is needed: changes are ignored on exit, there is no document,
         * it is protected or it is unmodified. The parameter, not mShowCancel, decides the cancel
         * button, so run() and direct callers can differ.
         */
        public int execute(boolean showCancel) {
            Document d = getDocument();
            int rc = 8;
            if (!isIgnoreChangesOnExit() && d != null && !d.isProtected()
                    && d.isModified()) {
                // The error flags only force a question when checking errors on save is enabled.
                // Otherwise they are ignored here.
                boolean confirmValidationError = isCheckDocumentErrorWhenSave()
                        && (mValidationError || mBlacklistError);
                if (isConfirmSaveChanges() || confirmValidationError) {
                    int buttons = 10;
                    if (showCancel) {
                        // Adds the cancel button only on request. Its value 128 is the one set
                        // below as the cancel button, so dismissing the dialog without cancel
                        // allowed returns a value from the base buttons.
                        buttons |= 0x80;
                    }
                    IMessageDialog dlg = getDialogFactory()
                            .newErrorSaveMessageDialog(
                                    "confirmsavechanges.htm", getWindow(),
                                    1, buttons,
                                    mBlacklistError);
                    String msg = formatMessage("CONFIRM_CLOSE_TEXT", getDocument()
                            .getName().getName());
                    // With both reasons the text is the errors header, the close question, then
                    // the model errors and the blacklist note. With only the error reason it is
                    // the error question plus model errors; a blacklist-only error then shows no
                    // blacklist note in the text.
                    if (confirmValidationError) {
                        if (isConfirmSaveChanges()) {
                            msg = formatMessage("DOCUMENT_ERRORS_TEXT")
                                    + '\n' + msg + '\n';
                            if (mValidationError) {
                                msg = msg + getFormattedModelErrors();
                            }
                            if (mBlacklistError) {
                                msg = msg
                                        + formatMessage("ERROR_CONTAINS_BLACKLIST_WORDS");
                            }
                        } else {
                            msg = formatMessage("CONFIRM_DOCUMENT_ERRORS_TEXT")
                                    + "\n" + getFormattedModelErrors();
                        }
                    }
                    dlg.setMessage(msg);
                    dlg.setCaption(formatMessage("CONFIRM_CLOSE_TITLE"));
                    dlg.setDefaultButton(2);
                    dlg.setCancelButton(128);
                    rc = dlg.execute();
                } else {
                    // no confirmation wanted: answer as if the user agreed
                    rc = 2;
                }
            }
            return rc;
        }

        @Override
        public void run() {
            mResult = execute(mShowCancel);
        }

        public int getResult() {
            return mResult;
        }
    }

    private class SaveConfirmErrorsRunnable implements Runnable {
        private int mResult;

        /**
         * Returns 2, the same value as the default button, when there is nothing to confirm: no
         * document, a protected one or an unmodified one. Unlike SaveConfirmationRunnable it does
         * not check the confirm-on-save options, and no cancel bit is added.
         */
        public int execute() {
            Document d = getDocument();
            int rc = 2;
            if (d != null && !d.isProtected() && d.isModified()) {
                int buttons = 10;
                IMessageDialog dlg = getDialogFactory()
                        .newErrorSaveMessageDialog(null, getWindow(),
                                1, buttons,
                                mBlacklistError);
                String message = formatMessage("CONFIRM_DOCUMENT_ERRORS_TEXT") + '\n';
                if (mValidationError) {
                    message = message + getFormattedModelErrors();
                }
                if (mBlacklistError) {
                    message = message
                            + formatMessage("ERROR_CONTAINS_BLACKLIST_WORDS");
                }
                dlg.setMessage(message);
                dlg.setCaption(formatMessage("CONFIRM_DOCUMENT_ERRORS_TITLE"));
                dlg.setDefaultButton(2);
                dlg.setCancelButton(8);
                rc = dlg.execute();
            }
            return rc;
        }

        @Override
        public void run() {
            mResult = execute();
        }

        public int getResult() {
            return mResult;
        }
    }

    private static class RowSelection {
        private final int mRowIndex;
        private final ArrayList<TableCell> mCells = new ArrayList<TableCell>();

        public RowSelection(int rowIndex) {
            mRowIndex = rowIndex;
        }

        public int getRowIndex() {
            return mRowIndex;
        }

        public int count() {
            return mCells.size();
        }

        public void add(TableCell cell) {
            mCells.add(cell);
        }

        public TableCell get(int idx) {
            return mCells.get(idx);
        }

        public TableCell firstCell() {
            return get(0);
        }

        public TableCell lastCell() {
            return get(count() - 1);
        }
    }

    private enum MaySetParagraph {
        NOTHING, PARAGRAPH, ALL
    }

    private enum ImageType {
        NONE, IMAGE, ATTACHMENT
    }

    static class ParametrizedEditorAction {
        private final Object mParameter;
        private final EditorAction mAction;

        public ParametrizedEditorAction(EditorAction action, Object parameter) {
            mAction = action;
            mParameter = parameter;
        }

        public Object getParameter() {
            return mParameter;
        }

        public EditorAction getAction() {
            return mAction;
        }

        /**
         * Hash and equality both use the action and the parameter, either of which may be null, so
         * equal pairs hash the same and can serve as map keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mAction == null) ? 0 : mAction.hashCode());
            result = prime * result
                    + ((mParameter == null) ? 0 : mParameter.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so an instance of a subclass never equals an instance of
            // this class.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ParametrizedEditorAction other = (ParametrizedEditorAction) obj;
            if (mAction == null) {
                if (other.mAction != null) {
                    return false;
                }
            } else if (!mAction.equals(other.mAction)) {
                return false;
            }
            if (mParameter == null) {
                if (other.mParameter != null) {
                    return false;
                }
            } else if (!mParameter.equals(other.mParameter)) {
                return false;
            }
            return true;
        }
    }

    private class ModelSearchDialogExecution implements Runnable {
        private final FolderName mBase;
        private final String mInitialFilter;
        private final String[] mSearchTreeRoot;
        private final Locale mLocale;
        private IResourceInfoList mResult;
        private OperationFailedException mException;

        ModelSearchDialogExecution(final FolderName base,
                String initialFilter, String[] searchTreeRoot, Locale locale) {
            mBase = base;
            mInitialFilter = initialFilter;
            mSearchTreeRoot = searchTreeRoot;
            mLocale = locale;
        }

        @Override
        public void run() {
            // The result is reset so a run that is cancelled or fails never returns an earlier
            // selection.
            mResult = null;
            try {
                InsertionPointRules ipRules = getCurrentInsertionPointRules(mLocale);
                Caret caret = getCaret();
                prepareModelSearchDialog(mBase, mLocale, mOptions.isFavouritesEnabled(),
                        mInitialFilter, mSearchTreeRoot == null ? getBausteinSearchFolderRoot()
                                : mSearchTreeRoot, null, ipRules,
                        getDocument().getSingletons(
                                caret.getDocumentPosition()));
            } catch (OperationFailedException e) {
                mException = e;
            } catch (ProviderException e) {
                mException = new OperationFailedException(e);
            }
            if (mSearchTreeRoot != null) {
                // Ordnerstruktur aufgeklappt?
                mBausteinSearchDialog.setSearchTreeVisible(true);
            }
            if (mBausteinSearchDialog.execute() == 1) {
                mResult = mBausteinSearchDialog.getResult();
            }
        }

        IResourceInfoList getResult() {
            return mResult;
        }

        OperationFailedException getException() {
            return mException;
        }
    }

    private static class EModelLine implements ModelLine {
        private final String mModelName;
        private final String[] mArgs;

        public EModelLine(String value) {
            int idx = value.indexOf(';');
            if (idx >= 0) {
                mModelName = value.substring(0, idx);
                ArrayList<String> args = new ArrayList<String>();
                // Splits "name;arg1;arg2" at every ';'. For "a;b;c" the model is "a" and the
                // arguments are ["b", "c"]. Empty pieces are kept: "a;;b" gives ["", "b"] and "a;"
                // gives [""].
                for (int next = value.indexOf(';', idx + 1); next > -1; next = value
                        .indexOf(';', idx + 1)) {
                    args.add(value.substring(idx + 1, next));
                    idx = next;
                }
                // Always true, because idx is the position of a ';' inside value. The text after
                // the last ';' is therefore always added, even when it is empty.
                if (idx < value.length()) {
                    args.add(value.substring(idx + 1));
                }
                mArgs = args.toArray(new String[args.size()]);
            } else {
                mModelName = value;
                mArgs = new String[0];
            }
        }

        @Override
        public Object[] getArguments() throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentTransportedException {
            // Returns a copy so callers cannot change this line's arguments. All setters throw, so
            // the line is a read-only snapshot.
            return (Object[]) mArgs.clone();
        }

        @Override
        public Object getArguments(int index) throws IndexOutOfBoundsException,
                JobTerminatedException, DocumentClosedException,
                MTextInstanceClosedException, DocumentTransportedException {
            return mArgs[index];
        }

        @Override
        public String getModelName() throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentTransportedException {
            return mModelName;
        }

        @Override
        public void setArguments(Object[] arguments)
                throws DocumentReadOnlyException, JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentSignedException, DocumentEditedException,
                DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setArguments(int index, Object[] arguments)
                throws JobTerminatedException, IndexOutOfBoundsException,
                DocumentReadOnlyException, DocumentClosedException,
                MTextInstanceClosedException, DocumentEditedException,
                DocumentSignedException, DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setModelName(String name) throws JobTerminatedException,
                DocumentClosedException, MTextInstanceClosedException,
                DocumentReadOnlyException, IllegalArgumentException,
                DocumentSignedException, DocumentEditedException,
                DocumentTransportedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer(mModelName);
            for (int i = 0; i < mArgs.length; i++) {
                result.append(';');
                result.append(mArgs[i]);
            }
            return result.toString();
        }
    }

    private class EContext extends WindowContext implements EditorContext {
        private final DocumentName mDocumentName;
        private final BlockClose mBlockClose;
        private Boolean mCloseScheduled;

        public EContext(DocumentName documentName, BlockClose blockClose) {
            mDocumentName = documentName;
            mBlockClose = blockClose;
        }

        @Override
        public Configuration getConfiguration() {
            return getApiConfiguration();
        }

        @Override
        public DocumentName getDocumentName() {
            return mDocumentName;
        }

        @Override
        public boolean isModified() {
            return getDocument().isModified();
        }

        @Override
        public boolean isReadOnly() {
            return getDocument().isProtected();
        }

        @Override
        public DataProvider getDataProvider(String name) {
            return getDocument().getDataProvider(name);
        }

        @Override
        public Iterator<KeyValuePair> getKeys() {
            return getDocument().getKeys();
        }

        @Override
        public void exportDocument(OutputStream result) throws IOException,
                OperationFailedException {
            exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
        }

        private void exportDocument(ExportFileFormat format, OutputStream result)
                throws IOException, OperationFailedException {
            try {
                performExport(new ExportFileInformation(result, format, null), false);
            } catch (OperationFailedException e) {
                Throwable reason = e.getCause();
                if (reason instanceof IOException) {
                    throw (IOException)reason;
                }
                throw e;
            }
        }

        @Override
        public void exportDocument(ExportFormat format, OutputStream result)
                throws IOException, OperationFailedException {
            // Formats other than these two write nothing and raise no error.
            switch (format) {
            case MTEXT_COMPOUND_DOCUMENT:
                exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
                break;

            case PDF:
                exportDocument(ExportFileFormat.PDF, result);
                break;

            default:
                break;
            }

        }

        @Override
        public Iterator<String> getDataProviderNames() {
            DataProviderManager manager = getDocument()
                    .getDataProviderManager();
            RootDataProvider root = manager.getRoot();
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < root.count(); i++) {
                DataProvider dataProvider = root.get(i);
                // Local data providers are left out; only the names of the other top-level
                // providers are listed.
                if (!(dataProvider instanceof LocalDataProvider)) {
                    result.add(dataProvider.getName());
                }
            }
            // The iterator is read-only; remove() throws UnsupportedOperationException.
            return Collections.unmodifiableList(result).iterator();
        }

        @Override
        public Iterator<ModelLine> getModelLines() {
            ArrayList<ModelLine> result = new ArrayList<ModelLine>();
            List<ModelStartMark> values = getDocument().getModels();
            int cnt = values.size();
            for (int i = 0; i < cnt; i++) {
                ModelStartMark model = values.get(i);
                // Models inserted implicitly are not reported, so callers see only the model lines
                // that were requested.
                if (!model.isImplicitlyInserted()) {
                    result.add(new EModelLine(model.getModelLine()));
                }
            }
            return Collections.unmodifiableList(result).iterator();
        }

        @Override
        public void focusEditor() {
            Editor.this.setFocus();
        }

        @Override
        public void closeEditor(boolean showDialog)
                throws OperationFailedException {
            // PERFORM closes now unless the editor is explaining. POSTPONE only records the
            // request for fireCloseEvent. IGNORE drops it.
            switch (mBlockClose) {
            case PERFORM:
                if (!Editor.this.isExplaining()) {
                    Editor.this.close(showDialog);
                }
                break;
            case POSTPONE:
                mCloseScheduled = Boolean.valueOf(showDialog);
                break;
            default:
                break;
            }
        }

        @Override
        public boolean closeWindow(boolean checkSaveChanges)
                throws OperationFailedException {
            switch (mBlockClose) {
            case PERFORM:
                return super.closeWindow(checkSaveChanges);
            case POSTPONE:
                // Reports success although the window is not closed yet. The close happens later
                // through fireCloseEvent, which calls close() with this flag, not closeWindow().
                mCloseScheduled = Boolean.valueOf(checkSaveChanges);
                return true;
            default:
                return false;
            }
        }

        @Override
        protected boolean canClose() {
            return !Editor.this.isExplaining();
        }

        @Override
        public boolean isExplaining() {
            return Editor.this.isExplaining();
        }

        /**
         * Does nothing unless a close was postponed. invokeLater runs the close on the event
         * thread after the current callback has returned. A failure there is only logged, because
         * there is no caller left to receive it.
         */
        void fireCloseEvent() {
            if (mCloseScheduled != null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Editor.this.close(mCloseScheduled.booleanValue());
                        } catch (OperationFailedException e) {
                            Debug.reportException(
                                    "Failed to close the window from a callback",
                                    e);
                        }
                    }
                });
            }
        }
    }

}
