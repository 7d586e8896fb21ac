package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.LocalVariableValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelMarkInfo;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.PositionInfo;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InteractiveFieldHandler;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent, IFavouritesLoadedListener {
    private EditorInput mEditorInput;
    private ExplainResult.DoneOption mShowValidationErrorsOverride = ExplainResult.DoneOption.UNDEFINED;
    protected FolderAccessRights mAccessRights;
    protected int mLastImgUnderCursorOffset;
    protected PositionsMap mPositionsMap;
    static final int[] ZOOM_LEVELS;
    private InplaceEditor mAnnotationEditor;

    public Paragraph getCurrentPararaph() {
        Caret caret = getCaret();

        // With a selection, the paragraph at the selection start is used, not the one at the
        // caret.
        int pos = caret.isSomethingSelected() ? caret.getSelectionStart() : caret.getDocumentPosition();
        Document document = getDocument();
        AbstractDocumentPart paragraph = document.getPartAtPosition(pos);
        if (paragraph instanceof Paragraph) {
            return (Paragraph)paragraph;
        }
        // Returns null when the part at that position is not a Paragraph.
        return null;
    }

    private void performApplyChanges2Style() {
        Paragraph currentPararaph = getCurrentPararaph();
        if (currentPararaph != null) {
            applyChanges2Style(currentPararaph.getStyleAt(0));
        }
    }

    protected abstract void performOpenPopupMenu();

    private void performOpenAnnotationEditor(ImageView data) throws OperationFailedException {
        InplaceEditorFactory factory = getUI().getAnnotationEditorFactory();
        if (factory != null) {
            // The editor is placed over the image using its absolute coordinates and size; without
            // a factory nothing opens.
            Rectangle bounds = new Rectangle(data.getAbsLeft(), data.getAbsTop(), data.getWidth(), data.getHeight());
            mAnnotationEditor = factory.open(bounds, getDevice(), getFontManager());
        }
    }

    boolean isAnnotationEditorActive() {
        if (mAnnotationEditor != null) {
            return true;
        }
        return false;
    }

    void performCloseAnnotationEditor() {
        if (mAnnotationEditor != null) {
            mAnnotationEditor.dispose();
            // Clearing the field makes isAnnotationEditorActive report false.
            mAnnotationEditor = null;
        }
    }

    protected abstract Device getDevice();

    private void performOpenNextDocument(boolean forward) throws OperationFailedException {
        Document document = getDocument();
        FolderName folder = document.getFolderName();
        UI ui = getUI();
        DocumentListWindow docList = ui.findDocumentListWindow();
        DocumentName next = null;
        // The document list is used only if it shows the same folder and contains this document;
        // otherwise the server is asked for the neighbour.
        if (docList != null && folder.equals(docList.getCurrentFolder()) && docList.findDocument(document.getName().getName(), null) > -1) {
            next = docList.getNextDocument(document.getName(), forward);
        }
        else {
            next = getServerSideProvider().getNextDocument(document.getName(), forward);
        }
        if (next != null) {
            CursorShape cursor = getCursor();
            setCursor(CursorShape.WAIT_CURSOR);
            try {
                setStatusMessage(MessageFormat.format("Opening Document \"{0}\" ...", next));
                StorageOperationParameters params = new StorageOperationParameters(next, false);
                params.setPassword(ui.getCurrentDocumentPassword());
                // The next document opens read-only whenever the current one is protected, and
                // reuses the current document password.
                params.setReadOnly(document.isProtected());
                EditorActionOpenData openData = ui.openDocument(getServerSideProvider(), this, params);
                performOpen(openData);
            } finally {
                setStatusMessage("");
                setCursor(cursor);
            }
        }
        else {
            // With no further document in that direction the editor closes.
            performClose(false, true);
        }
    }

    private void performToggleNoCaseCorrectionMark() throws OperationAbortedException {
        mEditorInput.toggleNoCaseCorrectionMark();
    }

    /**
     * Builds a script from .XOF, the saved document, .PRO OFF, .XON and the model reference, then
     * runs it through performExplain.
     */
    private void performExecuteDoneModel(ResourceInfo data, boolean closing) throws OperationFailedException {
        CharArrayReaderWriter out = new CharArrayReaderWriter();
        out.append(".XOF");
        out.append(Constants.getSystemLineSeparator());
        saveDocument(out, false);
        DocumentName model = new DocumentName(data.getBase(), data.getName().toString());
        out.append(".PRO OFF");
        out.append(Constants.getSystemLineSeparator());
        out.append(".XON");
        out.append(Constants.getSystemLineSeparator());
        out.append(model.toReference());
        out.append(Constants.getSystemLineSeparator());

        Document document = getDocument();
        boolean documentProtected = document.isProtected();
        IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
        ExplainResult result;
        try {
            progress.start();
            // The document stays protected while the script runs; the finally block restores the
            // previous state on every path, including the abort below.
            document.setProtected(true);
            result = performExplain(false, true, document, out, documentProtected || document.isSigned());
            if (result != null && result.isResult() == false) {
                // On a failed result the document is restored and refreshed only if the run
                // modified it, and the operation is then aborted.
                if (document.isModified(false)) {
                    document.setProtected(documentProtected);
                    internalSetDocument(document, mAccessRights);
                    performRefresh(true, null);
                }
                throw new OperationAbortedException();
            }
        } finally {
            document.setProtected(documentProtected);
            progress.stop();
        }

        // The override holds this run's validation-warning option while processExplainResult runs,
        // and the finally block puts back the previous value, so nested runs do not leak their
        // setting.
        ExplainResult.DoneOption showValidationErrors = mShowValidationErrorsOverride;
        mShowValidationErrorsOverride = result == null ? ExplainResult.DoneOption.UNDEFINED : result.getDoneValidationWarning();
        try {
            processExplainResult(document.getBase(), document, result);
            // Nothing further happens if the editor is closing or processing has replaced the
            // current document.
            if (isClosing() == false && getDocument() == document) {
                boolean needRefresh = result != null ? result.isPendingRefresh() : false;
                // A document that was protected before the run is never saved; a null result means
                // save.
                boolean doSave = documentProtected ? false : result == null ? true : result.isDoneSave();
                ExplainResult.DoneOption doClose = result == null ? ExplainResult.DoneOption.UNDEFINED : result.getDoneClose();

                if (doSave && document.isModified(false)) {
                    performSave();
                    needRefresh = true;
                }
                boolean undoable = result == null ? true : !result.isIrreversibleChange();

                // FALSE keeps the document open. When called during closing, the abort cancels
                // that close.
                if (ExplainResult.DoneOption.FALSE.equals(doClose)) {
                    internalSetDocument(document, mAccessRights);
                    if (needRefresh) {
                        performRefresh(undoable, null);
                        if (!undoable) {
                            document.irreversibleChangePerformed();
                        }
                    }
                    if (closing) {
                        throw new OperationAbortedException();
                    }
                }
                else if (closing == false) {
                    boolean reopen = false;
                    // With no explicit close option, the document stays open only if it is
                    // assigned to the current user's GUID or to one of the user's roles; otherwise
                    // it is closed.
                    if (ExplainResult.DoneOption.UNDEFINED.equals(doClose)) {
                        MultiProperties properties = document.getUserDefinedProperties();
                        String assignee = properties.getProperty("Metadata.Assignee");
                        ExtendedDocumentUserInformation currentUser = getUserInformation().getCurrent();
                        if (assignee != null && assignee.equals(currentUser.getGuid())) {
                            reopen = true;
                        }
                        else {
                            String groupAssignee = properties.getProperty("Metadata.GroupAssignee");
                            if (groupAssignee != null) {
                                for (String role : currentUser.getUserRoles()) {
                                    if (role.equals(groupAssignee)) {
                                        reopen = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (reopen) {
                        internalSetDocument(document, mAccessRights);
                        if (needRefresh) {
                            performRefresh(undoable, null);
                            if (!undoable) {
                                document.irreversibleChangePerformed();
                            }
                        }
                    }
                    else {
                        performClose(true, false);
                    }
                }
            }
        } finally {
            mShowValidationErrorsOverride = showValidationErrors;
        }
    }

    private boolean isParentPartiallySelected(int from, int to, final AbstractDocumentPart parent) {
        if (parent instanceof AbstractDocumentSection) {
            // A section counts only if one of its bounds lies strictly inside from..to, or if it
            // spans exactly from to to + 1. For from=10, to=20, a section starting at 15 returns
            // true, while one covering 5..30 returns false.
            if (parent.getStartOffset() > from && parent.getStartOffset() < to || parent.getEndOffset() > from
                    && parent.getEndOffset() < to || parent.getStartOffset() == from && parent.getEndOffset() == to + 1)
                return true;
            else
                return false;
        }
        return false;
    }

    private void performCreateModel() throws OperationFailedException {
        Caret caret = getCaret();
        Document document = getDocument();
        int from = caret.getActivePosition(), to = caret.getActivePositionEnd();
        int lenFrom, lenTo;

        ModelRange model = document.getModelAt(from);
        if (model != null) {
            from = model.getX();
        }
        Point parPos = document.getParagraphAt(from);

        // When document.containsText finds no text between the paragraph start and from, the range
        // is pulled back to the paragraph start.
        if (parPos.getX() > -1 && !document.containsText(parPos.getX(), from, 2)) {
            from = parPos.getX();
        }
        model = document.getModelAt(to);
        if (model != null) {
            // The end is moved one past the model's last position so the whole model lies inside
            // the range.
            to = model.getY() + 1;
        }
        FontData font = getFontManager().getFont(caret.getInsertionFont());
        boolean modified = document.isModified();
        AbstractDocumentPart parent = document.getPartAtPosition(from);

        // Walks from the innermost part up to the root and widens from..to over every section it
        // cuts into, so the model markers never split a section.
        while (parent != null) {
            if (isParentPartiallySelected(from, to, parent)) {
                if (to < parent.getEndOffset())
                    to = parent.getEndOffset() - 1;
                if (from > parent.getStartOffset())
                    from = parent.getStartOffset();
            }
            parent = parent.getParent();
        }

        // A second walk starts from the part at to, because the end may lie in sections that the
        // walk from from never visits.
        parent = document.getPartAtPosition(to);
        // Steps back until a part exists at to; nothing has been inserted yet, so returning here
        // leaves the document untouched.
        while (parent == null) {
            if (--to < 0)
                return;
            else {
                parent = document.getPartAtPosition(to);
            }
        }

        while (parent != null) {
            if (isParentPartiallySelected(from, to, parent)) {
                if (to < parent.getEndOffset())
                    to = parent.getEndOffset() - 1;
                if (from > parent.getStartOffset())
                    from = parent.getStartOffset();
            }
            parent = parent.getParent();
        }

        // The closing marker goes in at the end first so that the later insert at from, which
        // never lies after to, cannot shift the position at to; inserting at from first would
        // leave to pointing lenFrom characters too early.
        lenTo = document.insertArithmeticCommand(to, font, MTextCommand.DSC, null,
                "===== Inplace Plain Model Content ===", null, false);
        lenFrom = document.insertArithmeticCommand(from, font, MTextCommand.DSC, null,
                "===== Inplace Plain Model Content ===", null, false);

        CharArrayReaderWriter textContent = new CharArrayReaderWriter();
        saveDocument(textContent, false);

        Content content = new Content();
        try {
            content.setMainContent(textContent.toReader(), "UTF-8");
            document.getEmbeddedObjects().saveToContent(content);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }
        if (createModelFromSelection(content) == false) {
            // Deleting in reverse order: removing the from marker first moves the to marker back
            // to its recorded offset, so both deletes use the offsets captured before insertion.
            document.delete(false, from, lenFrom, false);
            document.delete(false, to, lenTo, false);
            // Restores the modified flag from before the markers were inserted, so a declined
            // model creation leaves the document reported as unchanged.
            document.setModified(modified);
        }
    }

    protected boolean createModelFromSelection(Content content) {
        return false;
    }

    protected boolean applyChanges2Style(ParagraphStyle paragraphStyle) {
        return false;
    }

    protected boolean isInplaceEditingSupported() {
        return false;
    }

    protected boolean isApplyChanges2StyleSupported() {
        return false;
    }

    protected boolean isInplaceEditingSupported(MTextModelType modelType) {
        return false;
    }

    private void performGotoSourceLine(boolean imgPosition, boolean openModelInExactPosition) {
        if (isSourceLocationSupported()) {
            Caret caret = getCaret();
            PositionInfo info;
            MTextModelType modelType = null;
            int documentPosition = caret.getDocumentPosition();
            if (imgPosition) {
                info = mPositionsMap.findPositionInfo(mLastImgUnderCursorOffset);
            }
            else {
                Document document = getDocument();
                ModelRange model = document.getModelAt(documentPosition);
                if (model == null) {
                    // With no model at the caret, the first model in the active range is used and
                    // its start becomes the lookup position; no model means nothing is opened.
                    List<ModelRange> models = document.getModelPositions(caret.getActivePosition(), caret
                            .getActivePositionEnd(), false);
                    if (models.isEmpty()) {
                        return;
                    }
                    model = models.get(0);
                    documentPosition = model.getX();
                }
                modelType = model.getModelType();
                info = findModelPositionInfo(documentPosition, document);
            }
            if (openModelInExactPosition) {
                openModelSource(info, modelType);
            }
            else {
                // Without exact positioning only the resource name is kept, together with the
                // document position, so the source opens without a line.
                info = new PositionInfo(-1, "", info.getResourceName(), documentPosition);
                openModelSource(info, modelType);
            }
        }
    }

    private PositionInfo findModelPositionInfo(int documentPosition, Document document) {
        // Skips model start marks and local variable values so the position lookup hits the first
        // position after them.
        for (;;) {
            Element e = document.getElementAt(documentPosition);
            if (e instanceof ModelStartMark || e instanceof LocalVariableValue) {
                documentPosition++;
            }
            else {
                break;
            }
        }
        PositionInfo info = mPositionsMap.findPositionInfo(documentPosition);
        return info;
    }

    private void performOpenInplaceEditor() {
        if (isSourceLocationSupported()) {
            Caret caret = getCaret();
            MTextModelType modelType = null;
            int documentPosition = caret.getDocumentPosition();
            ModelRange model = getDocument().getModelAt(documentPosition);
            if (model == null) {
                List<ModelRange> models = getDocument().getModelPositions(caret.getActivePosition(),
                        caret.getActivePositionEnd(), false);
                if (models.isEmpty()) {
                    return;
                }
                model = models.get(0);
                documentPosition = model.getX();
            }
            // A position on the model's start mark is moved one forward before the lookup.
            if (documentPosition == model.getX()) {
                documentPosition++;
            }
            modelType = model.getModelType();
            PositionInfo info = findModelPositionInfo(documentPosition, getDocument());
            openInplaceEditor(info, modelType);
        }
    }

    protected void openModelSource(PositionInfo info, MTextModelType modelType) {
        // do nothing as default
    }

    protected void openInplaceEditor(PositionInfo info, MTextModelType modelType) {
        // do nothing as default
    }

    private void performZoom(boolean closer) {
        // The zoom factor is truncated to a percentage (1.234 becomes 123) and matched to the
        // nearest entry in ZOOM_LEVELS; on a tie the lower index wins because the comparison is
        // strict.
        int zoom = (int)(100. * getZoom());
        int index = 0;
        int dif = Integer.MAX_VALUE;
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            int x = Math.abs(zoom - ZOOM_LEVELS[i]);
            if (x < dif) {
                dif = x;
                index = i;
            }
        }

        if (closer)
            index++;
        else
            index--;

        // Stepping beyond either end of ZOOM_LEVELS leaves the zoom unchanged.
        if (index > -1 && index < ZOOM_LEVELS.length)
            performSetZoom(ZOOM_LEVELS[index] / 100.);
    }

    abstract ExportFileInformation selectImportFile();

    private List<MTextFormatException> performImportContent() throws OperationFailedException {
        ExportFileInformation selected = selectImportFile();
        if (selected != null) {
            IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
            progress.start();
            try {
                File filename = selected.getFile();
                ExportFileFormat format = selected.getFormat();
                SourceContent content = null;
                Document document = getDocument();
                FolderName base = document.getBase();
                try {
                    content = importContent(filename, format);
                    document.setEmbeddedObjects(content.getEmbeddedObjects());
                    List<MTextFormatException> result = mergeExplainResult(document, content.getDocumentContent(), -1,
                            false, null, null);
                    // The import replaces embedded objects and merges content, and is then marked
                    // irreversible.
                    document.irreversibleChangePerformed();
                    return result;
                } catch (IOException ex) {
                    String message = formatMessage("ERROR_FILE_OPEN", ex.getLocalizedMessage());
                    errorMessage(message, "importcannotread.htm");
                    Debug.reportException("File not found", ex);
                    // A read failure is reported to the user and yields an empty error list
                    // instead of an exception.
                    return Collections.emptyList();
                } finally {
                    // Puts back the base captured before the import if the import left the
                    // document without one.
                    if (!document.isBaseSet()) {
                        document.setBase(base);
                    }
                    if (content != null) {
                        try {
                            content.close();
                        } catch (IOException e) {
                            // failure on close is ignored
                        }
                    }
                }
            } finally {
                progress.stop();
            }
        }
        return Collections.emptyList();
    }

    public SourceContent importContent(File filename, ExportFileFormat format) throws IOException,
            OperationFailedException {
        SourceContent content = null;
        // A missing or ALL_FILES format is detected from the file; if detection fails the user
        // chooses, and cancelling aborts the import.
        if (format == null || ExportFileFormat.ALL_FILES.equals(format)) {
            format = ExportFileFormat.fromExistingFile(filename);
            if (format == null) {
                format = selectFileFormat();
                if (format == null) {
                    throw new OperationAbortedException();
                }
            }
        }
        if (!format.isImportFormat()) {
            throw new OperationFailedException(MessageFormat.format(
                    "Import of the file format \"{0}\" is not supported ({1}).", format.getName(), filename),
                    formatMessage("UNSUPPORTED_IMPORT_FILE_FORMAT", format.getName()));
        }
        if (format.isExternalFormat()) {
            UI ui = getUI();
            FontData defaultFont = ui.getNonProportionalFont(ui.getFontNameAliases(getMTextClient()), ui
                    .getFontManager());
            Iterator<ImportFilterProvider> providers = ui.getImportFilterProviders();
            while (providers.hasNext()) {
                ImportFilterProvider provider = providers.next();
                // The first provider that supports the MIME type does the conversion; the rest are
                // not asked.
                if (provider.isFormatSupported(format.getMimeType())) {
                    content = provider.convert(new FileInputStream(filename), format.getMimeType(),
                            FolderName.fromProjectName("Configuration"), getUserInformation(), defaultFont, ui
                                    .getGlobalSettings(getMTextClient()), ui.getFontNameAliases(getMTextClient()));
                    break;
                }
            }
            if (content == null) {
                throw new OperationFailedException("Do not know how to convert " + format.getMimeType(),
                        MessageFormat.format(
                                "Installation problem: Converter for the type {0} is not installed.", format
                                        .getMimeType()));
            }
        }
        else {
            String encoding = format.getDefaultEncoding();
            if (encoding == null) {
                encoding = getConfiguration().getEncoding();
            }
            content = new SourceContent(filename, encoding, getResourceProvider());
        }

        // Content with a /content.xml embedded entry is rejected after conversion, whatever format
        // was chosen.
        if (content.getEmbeddedObjects().hasEntry("/content.xml")) {
            throw new OperationFailedException(
                    "The selected file contains a TONIC document and cannot be imported in M/TEXT Classic Editor",
                    getLocalizator().getString("CANNOT_IMPORT_TONIC"));
        }
        return content;
    }

    private void performSetHyphenation(Locale data) {
        // Only the locale is set in the map, so the selection's other paragraph properties are
        // left as they are.
        ParagraphPropertiesMap setProperties = new ParagraphPropertiesMap();
        setProperties.setLocale(data);
        getCaret().setSelectionParagraphProperties(setProperties);
    }

    private void performSearchModel(ModelSearchData data) throws OperationFailedException {
        List models = getDocument().getModelInfos();
        String modelName = data.getModelName();
        int cnt = models.size();
        int foundCount = 0;

        for (int i = 0; i < cnt; i++) {
            ModelMarkInfo model = (ModelMarkInfo)models.get(i);
            if (modelName != null) {
                String modelNameFound = model.getModelStart().getResolvedModelName();
                if (modelNameFound.equals(modelName)) {
                    foundCount++;
                }
            }
            else {
                foundCount++;
            }
            // data.getIndex() is a 1-based count over matching models, or over all models when no
            // name is given; if fewer models match, the caret is not moved.
            if (foundCount == data.getIndex()) {
                if (ModelSearchData.POSITION_BEFORE.equals(data.getResultSelection())) {
                    getCaret().setDocumentPosition(model.getStartOffset(), Drift.TOP);
                }
                else if (ModelSearchData.POSITION_AFTER.equals(data.getResultSelection())) {
                    // The shifted end offset plus one places the caret just after the model.
                    getCaret().setDocumentPosition(model.getShiftedEndOffset() + 1, Drift.BOTTOM);
                }
                else {
                    getCaret().setDocumentPosition(model.getEndOffset(), Drift.BOTTOM);
                    getCaret().setSelection(model.getStartOffset(), model.getShiftedEndOffset() + 1, true);
                }
                getCaret().scrollToView(true);
                return;
            }
        }
    }

    abstract void performFocusMenu() throws OperationFailedException;

    private void performInsertHyphenationMark(boolean insertAtWordStart) throws OperationAbortedException {
        getEditorInput().insertHyphenationMark(insertAtWordStart);
    }

    private void performClipboardCopy() {
        // An interactive field handler gets the copy first; the selection is copied only if the
        // handler does not take it.
        if (getEditorView().forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction.COPY)) {
            return;
        }
        getEditorInput().copySelection();
    }

    private void performFavouriteFromSelectionDialog() {
        // The dialog opens only if the copy succeeded; confirmation is asked only when the option
        // is on and the selection contains models.
        if (getEditorInput().copySelection()) {
            if (internalGetOptions().isConfirmAddModelToFavourites() && getCaret().isSelectionContainsModels()) {
                String message;
                if (isDocumentStructureVisible()) {
                    message = formatMessage("CONFIRM_ADD_MODELS_TO_FAVOURITE_SEE_STRUCTURE");
                }
                else {
                    message = formatMessage("CONFIRM_ADD_MODELS_TO_FAVOURITE");
                }
                if (!yesNoConfirm(message, "confirmaaddmodelstofavourites.htm", 2)) {
                    return;
                }
            }
            getDialogFactory().showAddSelectedAsFavouriteDialog(getWindow(), getOptionStorage(), getResourceProvider(),
                    getFavourites(), true, createFavouritesDialogListener(), getUserInformation().getCurrent());
        }
    }
}
