package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.editor.view.PageBreakResult;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.ext.OCLHandler;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the document from formatting input and answers the view's callbacks for page breaks,
 * header content, note instances and protected foreach handling.
 */
public class MTextFormattingDocumentReader implements PageBreakListener,
                                                      DocumentContentBuilder.HeaderContentProvider,
                                                      NoteInstanceProvider,
                                                      DocumentContentBuilder.ProtectedForeachHandler
{

    /**
     * Maps an original model name to its replacement.
     */
    private final HashMap mAliasMap = new HashMap();

    private IResourceProvider mProvider;

    private final OCLHandler mOclHandler;
    private OCLHandlerWrapper mOclHandlerWrapper = null;
    private DocumentContentBuilder mDocumentContentBuilder;

    private int mEojCounter = 0;
    private boolean mInterpretCommands = true;
    private CurrentLogicState mState;
    private Document mDocument;
    private TopBotStack mTopBotStack;
    private String mExitModel;
    private DocumentFormattingContext mScriptExecutionContext;
    private final boolean mEditorFormat;
    private IInternalDebugger mDebugger;
    private PositionsMap mPositionsMap;
    private AbstractDebugContext mDebugContext;
    private EojFormattingData mNextEojFormattingData;

    // if true, the next footer instance is skipped
    private boolean mSkipNextFooter;

    /**
     * Both collections are cleared before an end-of-job run that clears the document.
     */
    private List<KeyValuePair> mHandledModelrefKeys = new ArrayList<>();

    private HashMap<KeyValuePair, Integer> mHandledModelrefKeysCount = new HashMap<>();

    private boolean mResolveStaticSections;
    private final StaticSectionViewProvider mStaticSectionViewProvider;

    private final Date mFixedDate;

    @Override
    public PageBreakResult beforePageBreak(int pageNumber, int documentPos, int nextPageStartSectionPosition, boolean needFooterInstance, boolean sendEvent, boolean willHaveEmptyBackPage,
            PageBreakListener.HeaderType... requestedHeaderTypes) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        DocumentSection sectionAtPosition = state.getTopLevelSectionAtPosition(documentPos);
        // When no top-level section covers documentPos, the current top-level section is used.
        if (sectionAtPosition == null) {
            sectionAtPosition = state.getCurrentTopLevelSection();
        }
        PageFooter footer = sectionAtPosition.getPageFooter();
        PageFooterInstance footerInstance = null;
        AbstractTableHeaderFooterInstance tableFooterInstance = null;

        // A footer instance is built only when needFooterInstance is set. A table footer instance
        // is built whenever it is requested. If a type is requested twice, the later instance
        // wins.
        for (PageBreakListener.HeaderType type : requestedHeaderTypes) {
            if (PageBreakListener.HeaderType.FOOTER == type) {
                if (needFooterInstance) {
                    footerInstance = createNextFooterInstance(pageNumber, sectionAtPosition, documentPos, state, footer);
                }
            }
            if (PageBreakListener.HeaderType.TABLE_FOOTER == type) {
                tableFooterInstance = createNextTableHeaderFooterInstance(pageNumber, documentPos, state, false);
            }
        }

        if (sendEvent) {
            // The empty back page is reported to the OCL wrapper before the page break is
            // announced.
            if (willHaveEmptyBackPage) {
                if (mOclHandlerWrapper != null) {
                    mOclHandlerWrapper.willHaveEmptyBackPage();
                }
            }
            notifyPageBreak(false, nextPageStartSectionPosition, null);
        }

        // Returns null, not an empty result, when neither instance was created.
        if (footerInstance == null && tableFooterInstance == null) {
            return null;
        } else {
            return new PageBreakResult(null, footerInstance, null, null, tableFooterInstance);
        }
    }

    /**
     * Returns null without touching the skip flag when the footer is set to none, so a pending
     * skip still applies to the next page that has a real footer. A set skip flag is used up by
     * exactly one call that reaches it.
     */
    private PageFooterInstance createNextFooterInstance(int pageNumber, DocumentSection section, int documentPos, AbstractDocumentBuilderState state, PageFooter footer) {
        if (footer != null && footer.isNone()) {
            return null;
        }
        if (mSkipNextFooter) {
            mSkipNextFooter = false;
            return null;
        }
        // Visitor events stay stopped while the footer content is generated and are restarted in
        // the finally block on every path, including the return for a null footer.
        state.stopVisitorEvents();
        try {
            if (footer == null) {
                return null;
            } else {
                PageFooterInstance instance = state.insertPageFooterInstance(documentPos);
                // The footer instance is closed even if processing the footer lines throws. It is
                // registered on the footer for this page and section only after processing
                // succeeds.
                try {
                    processTopBot(footer, false);
                } finally {
                    state.closePageFooterInstance();
                }
                footer.setInstance(pageNumber, section, instance);
                return instance;
            }
        } finally {
            state.startVisitorEvents();
        }
    }

    @Override
    public NoteInstance createNoteInstance(int pageNr, int columnNr, String noteId, int documentPos, String noteNumber) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        Note note = mDocument.getNoteManager().getNoteDefition(noteId);
        // An unknown note id yields null and inserts nothing.
        if (note != null) {
            state.stopVisitorEvents();
            try {
                NoteInstance instance = state.insertNoteInstance(documentPos, columnNr, note);
                try {
                    processNote(note);
                    int noteNumberPosition = documentPos;
                    // the note number goes before the first letter of the paragraph
                    AbstractDocumentPart par = mDocument.getPartAtPosition(documentPos);
                    if (par instanceof Paragraph paragraph) {
                        noteNumberPosition = paragraph.getFirstLetterOffset();
                    } else {
                        noteNumberPosition = par.getStartOffset();
                    }
                    // Both strings go to the same offset, so the label inserted second ends up in
                    // front of the tab: label, tab, then the paragraph text.
                    mDocument.insertString(noteNumberPosition, "\t", par.getFont(), false);
                    mDocument.insertNoteLabel(noteNumberPosition, par.getFont(), noteNumber);
                } finally {
                    state.closeNoteInstance();
                }
                return instance;
            } finally {
                state.startVisitorEvents();
            }
        } else {
            return null;
        }
    }

    private AbstractDocumentBuilderState getBuilderState() {
        return mDocumentContentBuilder.getState();
    }

    /**
     * Copies the whole reader into memory in chunks of 16384 chars and closes it. Callers then
     * read from the returned array, so the same characters feed both the undo record and the load.
     */
    private char[] copyInput(Reader input) throws IOException {
        CharArrayWriter inputCopy = new CharArrayWriter();
        final char[] buf = new char[16384];
        int len;
        while ((len = input.read(buf)) > 0) {
            inputCopy.write(buf, 0, len);
        }
        input.close();
        final char[] characters = inputCopy.toCharArray();
        return characters;
    }

    /**
     * When undoable, one UndoResolveModels entry holding a copy of the input covers the whole
     * operation. The resolve flag on the configuration is reset to null afterwards, even on
     * failure. Returns the resolve result of the builder state left by the reload.
     */
    public boolean resolveModels(Document document, MTextDocumentReaderConfiguration configuration, GlobalSettings settings, Reader input, boolean resolveRecursively, boolean undoable,
            ModelVisitor visitor) throws IOException {
        UndoManager undoManager = document.getUndoManager();
        undoManager.beginUpdate();
        document.beginUpdate();
        try {
            if (undoable) {
                // remove legacy formatting info
                document.delete(false, 0, document.getLength(), true, true);
                undoManager.addUndo(new UndoDefineStyles(true, document.getStyles(), document.getStyleDisplayNames(), document.getSectionLayoutManager()));
                document.removeSignatures(false);
                // setup undo info
                final char[] bytes = copyInput(input);
                UndoResolveModels undo = new UndoResolveModels(false, bytes, settings, mProvider, configuration, resolveRecursively, visitor);
                undoManager.addUndo(undo);
                input = new CharArrayReader(bytes);
            }
            configuration.setResolveModels(resolveRecursively);
            try {
                // Called with undoable false, so the reload adds no undo entries of its own.
                reloadDocument(document, configuration, settings, input, null, -1, false, visitor);
            } finally {
                configuration.setResolveModels(null);
            }
            if (undoable) {
                document.setUserDefinedProperty("Metadata.Editor.Models.Resolved", Boolean.TRUE.toString(), true, false, false);
            }
        } finally {
            document.endUpdate();
            undoManager.endUpdate();
        }
        return getBuilderState().isResolveResult();
    }

    /**
     * Online spelling is switched off for the reload and switched on again afterwards only if it
     * was on before. The update brackets on the document and the undo manager are closed in the
     * finally block.
     */
    public void reloadDocument(Document document, MTextDocumentReaderConfiguration configuration, GlobalSettings settings, Reader input, List<MTextFormatException> errors, int mleEditingPosition,
            boolean undoable, ModelVisitor visitor) throws IOException {
        document.beginUpdate();
        final UndoManager um = document.getUndoManager();
        um.beginUpdate();
        boolean spell = document.isOnlineSpelling();
        try {
            if (spell) {
                document.setOnlineSpelling(false);
            }

            if (undoable) {
                document.removeSignatures(undoable);
                // remove legacy formatting info
                document.delete(false, 0, document.getLength(), true, undoable);
                um.addUndo(new UndoDefineStyles(true, document.getStyles(), document.getStyleDisplayNames(), document.getSectionLayoutManager()));
            }

            document.clearContent(true);

            if (undoable) {
                // setup undo info
                final char[] bytes = copyInput(input);
                // Taken after clearContent, so this is the length of the cleared document.
                final int oldLength = document.getLength();
                UndoLoadDocument undo = new UndoLoadDocument(false, oldLength, bytes, settings, mProvider, configuration, visitor, document.getEmbeddedObjects());
                um.addUndo(undo);
                input = new CharArrayReader(bytes);
            }

            document.insertDocumentSection(0, false);
            document.getCommands().setupSystemFields(isEditorFormat() ? "2" : "T", mFixedDate);

            SourceContent source = new SourceContent(input, document.getEmbeddedObjects());
            this.loadDocument(document, configuration, settings, document.getName(), source, errors, mleEditingPosition, visitor);
        } finally {
            if (spell) {
                document.setOnlineSpelling(true);
            }
            um.endUpdate();
            document.endUpdate();
        }
    }

    /**
     * Configuration and settings are taken from the current builder, so a builder must already
     * exist. With keepPosition the read position moves to the new builder and the existing OCL
     * wrapper is reused. When an OCL handler is set and static sections are not resolved, that
     * wrapper must have come from an earlier call with keepPosition false. Any script execution
     * context is dropped.
     */
    private void resetDocumentContentBuilder(boolean keepPosition) {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        GlobalSettings globalSettings = mDocumentContentBuilder.getGlobalSettings();
        int position = 0;
        if (keepPosition && mDocumentContentBuilder != null) {
            position = mDocumentContentBuilder.getState().getCurrentPosition();
        }
        mDocumentContentBuilder = new DocumentContentBuilder(mProvider, mStaticSectionViewProvider);
        mScriptExecutionContext = null;
        mDocumentContentBuilder.setHeaderContentProvider(this);
        mDocumentContentBuilder.setProtectedForeachHandler(this);
        if (mOclHandler != null && !mResolveStaticSections) {
            if (!keepPosition) {
                mOclHandlerWrapper = new OCLHandlerWrapper(mDocumentContentBuilder, mOclHandler);
            } else {
                mOclHandlerWrapper.setDocumentContentBuilder(mDocumentContentBuilder);
            }
        }
        mDocumentContentBuilder.initLoading(mDocument, configuration, globalSettings, mOclHandlerWrapper, mEditorFormat);
        if (keepPosition) {
            mDocumentContentBuilder.getState().setCurrentPosition(position);
        }
    }

    private String formatSet(VariableName variable, String value) {
        return ".SET " + variable + "," + value;
    }

    /**
     * Restarts formatting for the next end-of-job run.
     *
     * @throws MTextFormatException for MTextFormatException during layout
     */
    private void startNextEojFormatting() throws MTextFormatException {
        boolean keepVariables = mNextEojFormattingData.isKeepVariables();
        boolean keepPrintResult = mNextEojFormattingData.isKeepPrintResult();
        if (mDebugger != null) {
            mDebugger.restartFormatting(mDebugContext, keepPrintResult);
        }
        if (mPositionsMap != null) {
            mPositionsMap.clear();
        }
        // save printer and mode for next run
        CommandList commands = mDocument.getCommands();
        // Printer and mode are read at the current position before either branch resets the
        // builder or clears the document. They are passed on to the system fields of the next run.
        String printerName = commands.valueOf(CommandList.VAR_PRINTER, mDocumentContentBuilder.currentPosition(), null);
        String mode = commands.valueOf(CommandList.VAR_MODE, mDocumentContentBuilder.currentPosition(), null);
        final IncrementalVisitorHandler visitorHandler = mDocument.getVisitorHandler();
        // With keepPrintResult the output so far stays, and the next run continues in a new
        // section with a forced break and page numbering from 1. Otherwise the document is
        // cleared.
        if (keepPrintResult) {
            // Delayed variables are resolved before the section line is appended. The flush runs
            // even if appending fails.
            visitorHandler.forceResolveDelayedVariables();
            try {
                // start next section
                appendLine(".SECTION BreakBefore=Forced PageNumberStart=1 header=none");
            } finally {
                visitorHandler.flush();
            }
            // The new builder keeps the current position, and the existing OCL wrapper is pointed
            // at it instead of being replaced.
            resetDocumentContentBuilder(true);
            final DocumentSection currentSection = getBuilderState().getCurrentSection();
            if (currentSection != null) {
                // The properties are cloned, so BreakBefore and PageNumberStart are removed from a
                // copy, which then replaces the section's properties.
                PropertyValues props = currentSection.getProperties().clone();
                props.remove(DocumentSectionProperty.BREAK_BEFORE);
                props.remove(DocumentSectionProperty.PAGE_NUMBER_START);
                currentSection.resetProperties(props, false);
            }
            if (!keepVariables) {
                // set last variable values to empty string since keepVariables is false
                ArrayList variables = commands.getLastValues(mDocument.getEndOffset());
                final int varcnt = variables.size();
                final boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
                getBuilderState().setInTemporaryCommands(true);
                try {
                    for (int i = 0; i < varcnt; i++) {
                        Field fld = (Field) variables.get(i);
                        if (!(fld instanceof SystemField) && !(fld instanceof LocalVariableValue)) {
                            mDocumentContentBuilder.appendLine(formatSet(fld.changesVariable(), ""));
                            VariableName[] additional = fld.getAdditionalTargetVariables(commands);
                            for (int k = 0; k < additional.length; k++) {
                                mDocumentContentBuilder.appendLine(formatSet(additional[k], ""));
                            }
                        }
                    }
                } finally {
                    getBuilderState().setInTemporaryCommands(inTemporaryCommands);
                }
            }
            commands.createSystemFields(mDocumentContentBuilder.currentPosition(), mDocument, mEojCounter, printerName, mode, mFixedDate);
        } else {
            flushCurrentSection(visitorHandler);
            // reset document, call SET commands and set system fields again
            ArrayList variables = null;
            ArrayList<String> values = null;
            ProtectionMarkStart proOn = mDocument.getDocumentProtectionMark();
            if (keepVariables) {
                variables = commands.getLastValues(mDocument.getEndOffset());
                values = new ArrayList<>();
                final int varcnt = variables.size();
                for (int i = 0; i < varcnt; i++) {
                    Field fld = (Field) variables.get(i);
                    if (!(fld instanceof SystemField) && !(fld instanceof LocalVariableValue)) {
                        fld.resolveIndexedVariables(commands);
                        // Values are evaluated at the end offset, as they stood when the previous
                        // run finished, and are replayed as .SET lines after the reset.
                        values.add(formatSet(fld.changesVariable(), fld.evaluate(commands, fld.getFieldName())));
                        VariableName[] additional = fld.getAdditionalTargetVariables(commands);
                        for (int k = 0; k < additional.length; k++) {
                            values.add(formatSet(additional[k], fld.evaluate(commands, additional[k].toMTextString())));
                        }
                    }
                }
            }
            // The OCL document end is signalled for the old content before it is cleared. The
            // start is signalled only after the visitor handler has been restarted.
            handleOclDocumentEnd(false);
            mDocument.clearContent(true);
            // Clearing these lets model references be handled again in the new run.
            mHandledModelrefKeys.clear();
            mHandledModelrefKeysCount.clear();
            if (visitorHandler != null) {
                visitorHandler.reset();
                visitorHandler.startDocument(mDocument);
                // Registered again after the reset so that page breaks and notes of the new run
                // reach this reader.
                visitorHandler.addPageBreakListener(this);
                visitorHandler.setNoteSource(this);
            }
            handleOclDocumentStart();
            mDocument.insertInitialContent(false);
            // set system fields again
            commands.setupSystemFields(mode, mEojCounter, printerName, mFixedDate);
            // The builder is rebuilt only after the initial content and system fields are in
            // place. Since the position is not kept, a new OCL wrapper is created.
            resetDocumentContentBuilder(false);

            final boolean inTemporaryCommands = getBuilderState().isInTemporaryCommands();
            getBuilderState().setInTemporaryCommands(true);
            try {
                // The replayed lines are marked as temporary commands, and the earlier flag is
                // restored in the finally block. The protection mark goes first, so the replayed
                // SET lines follow it.
                if (proOn != null) {
                    mDocumentContentBuilder.appendLine(proOn.toMTextString());
                }
                if (values != null) {
                    final int varcnt = values.size();
                    for (int i = 0; i < varcnt; i++) {
                        String valueSet = values.get(i);
                        mDocumentContentBuilder.appendLine(valueSet);
                    }
                }
            } finally {
                getBuilderState().setInTemporaryCommands(inTemporaryCommands);
            }
        }
        // An IOException from rewinding is rethrown as an MTextFormatException of type UNKNOWN.
        try {
            // restart reading from last position
            mState.rewind(mDocumentContentBuilder.currentPosition());
        } catch (IOException e) {
            throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Closes open elements innermost first: table header, table footer, table, text frame. It then
     * ends the section, and endSection runs even if attachment handling throws. Does nothing when
     * there is no visitor handler.
     */
    private void flushCurrentSection(final IncrementalVisitorHandler visitorHandler) {
        if (visitorHandler != null) {
            final DocumentBuilderState builderState = (DocumentBuilderState) getBuilderState();
            // send events to close all open elements
            if (getTableHeaderFooterStack().isInsideTableHeader()) {
                appendLine(".TABLEHEADER END");
            }
            if (getTableHeaderFooterStack().isInsideTableFooter()) {
                appendLine(".TABLEFOOTER END");
            }
            if (builderState.isInsideTable()) {
                appendLine(".TABLE END");
            }
            if (builderState.isInsideTextFrame()) {
                appendLine(".TEXTFRAME END");
            }
            final DocumentSection section = builderState.getCurrentSection();
            if (section != null) {
                try {
                    builderState.handleSectionAttachment(section);
                } finally {
                    visitorHandler.endSection(section);
                }
            }
        }
    }

    /**
     * Applies parsed commands to the reader's alias map, top/bottom stack and logic state.
     */
    private class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

        /**
         * Only logs at debug level 3 and returns null.
         */
        @Override
        public NotImplementedException notImplemented(MTextCommand command, String method) {
            Debug.message(method + " not implemented " + getClass().getSimpleName(), 3);
            return null;
        }

        @Override
        public void handleAli(String originalModel, String replacementModel) throws MTextFormatException {
            // Aliasing a model to itself removes its alias.
            if (originalModel.equals(replacementModel)) {
                mAliasMap.remove(originalModel);
            } else {
                mAliasMap.put(originalModel, replacementModel);
            }
        }

        /**
         * The header or footer changes only when none is set or the new one differs. A null model
         * name means inline lines, and an empty name removes the header or footer. Outside a
         * header or footer, a section break is inserted only if the section already shows content,
         * and the section is read again afterwards. Inside one, the parent section gets the
         * change.
         */
        private void handleAbstractPageHeader(boolean isHeader, char[] lines, String modelName) throws MTextFormatException {
            AbstractDocumentBuilderState state = getBuilderState();
            DocumentSection section = state.getCurrentSection();
            AbstractPageHeader header;
            if (isHeader) {
                header = section.getPageHeader();
            } else {
                header = section.getPageFooter();
            }
            boolean headerDiffers = (header != null) && !header.equals(modelName, lines);
            if ((header == null) || headerDiffers) {
                if ((modelName != null) && (modelName.length() > 0)) {
                    checkModelExists(modelName);
                }

                if (!mDocumentContentBuilder.isInsideHeaderFooter()) {
                    if (section.hasVisibleContent()) {
                        state.insertSectionBreak();
                    }
                    // changed section due to insertSectionBreak above
                    section = state.getCurrentSection();
                } else {
                    section = (DocumentSection) state.getCurrentSection().getParent();
                }

                if (isHeader) {
                    if (modelName != null) {
                        if (modelName.length() == 0) {
                            section.removePageHeader(false);
                        } else {
                            section.setPageHeader(modelName);
                        }
                    } else {
                        section.setPageHeader(lines);
                    }
                    mDocumentContentBuilder.checkHeaderVariables(section.getAllPosiblePageHeaders());
                } else {
                    if (modelName != null) {
                        if (modelName.length() == 0) {
                            section.removePageFooter();
                        } else {
                            section.setPageFooter(modelName);
                        }
                    } else {
                        section.setPageFooter(lines);
                    }
                    mDocumentContentBuilder.checkHeaderVariables(section.getAllPosiblePageFooters());
                }
            }
        }

        @Override
        public void handleBotInline(boolean start) throws MTextFormatException {
            // The start marks the inside of the inline block. At the end, the lines gathered on
            // the stack become the section footer.
            mTopBotStack.setInsideBot(start);
            if (!start) {
                char[] lines = mTopBotStack.getBotLines();
                handleAbstractPageHeader(false, lines, null);
            }
        }

        @Override
        public void handleBotModel(String modelName) throws MTextFormatException {
            handleAbstractPageHeader(false, null, modelName);
        }

        @Override
        public void handleBotExit(String modelName) throws MTextFormatException {
            // The exit model is only stored here.
            mExitModel = modelName;
        }

        @Override
        public void handleCom(boolean value) throws MTextFormatException {
            mInterpretCommands = value;
            // When interpretation is switched off, a fixed font line and .EST 1 are emitted.
            if (!value) {
                mDocumentContentBuilder.appendLine(".FON COURIER,12,ON,77,120,F0");
                mDocumentContentBuilder.appendLine(".EST 1");
            }
        }

        private NumericConditionEvaluationException newNumericConditionEvaluationException(String operand, String lvalue) {
            return new NumericConditionEvaluationException(
                    MessageFormat.format("Numeric Condition evaluation failed. Expression {0} is not numeric, its value is {1}.", operand.toString(), lvalue),
                    MessageFormat.format(Localizator.getMessage("NUMERIC_CONDITION_EVALUATION_FAILED"), operand, lvalue));
        }

        @Override
        public void handleCondition(MTextCommand command, VariableName variable, ComparisionType comparision, String value) throws MTextFormatException {
            String variableValue = mDocumentContentBuilder.resolveVariable(variable);
            String originalValue = value;
            // The value is resolved before the comparison. The unresolved text is kept so that a
            // numeric failure can report it together with the value that failed.
            value = resolveVariables(command, value);
            int compareResult;
            // Command idents 5, 42, 63 and 65 compare as strings; 6, 43 and 66 compare as numbers.
            // String comparison is lexicographic, so "10" compared with "9" gives a negative
            // result.
            switch (command.getIdent()) {
                case 5:
                case 42:
                case 63:
                case 65:
                    // STRING comparison
                    compareResult = variableValue.compareTo(value);
                    break;
                case 6:
                case 43:
                case 66:
                    // NUMERIC comparison
                    MTextNumber varNum;
                    try {
                        varNum = mDocumentContentBuilder.resolveNumber(variableValue);
                    } catch (NumberFormatException e) {
                        throw newNumericConditionEvaluationException(variable.getName(), variableValue);
                    }
                    MTextNumber valueNum;
                    try {
                        valueNum = mDocumentContentBuilder.resolveNumber(value);
                    } catch (NumberFormatException e) {
                        throw newNumericConditionEvaluationException(originalValue, value);
                    }
                    compareResult = varNum.compareTo(valueNum);
                    break;
                default:
                    throw notImplemented(command, "handleCondition");
            }
            boolean result;
            // Comparison idents 3 and 6 both mean less-or-equal; 5 and 7 both mean
            // greater-or-equal.
            switch (comparision.getIdent()) {
                case 0:
                    result = compareResult == 0;
                    break;
                case 1:
                    result = compareResult != 0;
                    break;
                case 2:
                    result = compareResult < 0;
                    break;
                case 3:
                case 6:
                    result = compareResult <= 0;
                    break;
                case 4:
                    result = compareResult > 0;
                    break;
                case 5:
                case 7:
                    result = compareResult >= 0;
                    break;
                default:
                    throw notImplemented(command, "handleCondition(" + comparision.toString() + ")");

            }
            // The result is ANDed for 5 and 6 and ORed for 65 and 66. It opens an if section for
            // 42 and 43, and for 63 it opens one with the negated result.
            switch (command.getIdent()) {
                case 5:
                case 6:
                    mState.andCondition(result);
                    break;
                case 42:
                case 43:
                    mState.startIfSection(result, false, null);
                    break;
                case 63:
                    // start if section with the negated result
                    mState.startIfSection(!result, false, null);
                    break;
                case 65:
                case 66:
                    mState.orCondition(result);
                    break;
                default:
                    throw notImplemented(command, "handleCondition");
            }
        }
    }

}
