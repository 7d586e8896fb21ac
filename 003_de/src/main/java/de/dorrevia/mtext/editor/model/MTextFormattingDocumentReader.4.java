package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.editor.view.PageBreakResult;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads model text into the document and supplies the content for page headers, footers,
 * watermarks, notes and table headers and footers when a page break happens.
 */
public class MTextFormattingDocumentReader implements PageBreakListener, DocumentContentBuilder.HeaderContentProvider,
        NoteInstanceProvider, DocumentContentBuilder.ProtectedForeachHandler {

    private final CommandHandler mCommandHandler = new CommandHandler();

    private OCLHandlerWrapper mOclHandlerWrapper = null;

    private DocumentContentBuilder mDocumentContentBuilder;
    private CurrentLogicState mState;  //current state in the reading process

    private Document mDocument;  //current document to which content is added
    private DocumentName mDocumentName;

    /**
     * Passed to every DocumentContent except note content.
     */
    private int mMaxIterationCount = 65000;

    private String mExitModel;

    /**
     * Each of these skip flags suppresses exactly one following instance creation and is then
     * reset.
     */
    private boolean mSkipNextHeader;

    private boolean mSkipNextWatermark;

    private void parseModelLine(String line, String originalLine, boolean implicitModel, ElementPosition requiredPosition)
            throws MTextFormatException {
        if (!mDocumentContentBuilder.handleSpecialModels(line)) {
            if (mDocumentContentBuilder.isSignature(line)) {
                requiredPosition = ElementPosition.FIRST;
                implicitModel = true;
            }
            String modelName = resolveModelName(line);

            IDocumentResource modelResource = null;
            Reader content = null;
            MTextFormatException modelReadException = null;
            DocumentName resourceName = null;
            try {
                modelResource = getModelResource(modelName);
                content = modelResource.getTextContent();
                resourceName = modelResource.getName();
            } catch (MTextFormatException e) {
                modelReadException = e;
            }
            if (content == null) {
                content = new CharArrayReader(new char[0]);
            }

            // Implicit models, such as signatures, are dropped silently when they cannot be read:
            // no startModel, no exception. Explicit models always reach startModel, even when
            // reading failed, and then fail below.
            if (!implicitModel || modelReadException == null) {
                boolean mayResolve = !implicitModel;
                if (!implicitModel) {
                    if (mDocumentContentBuilder.needCheckNgt()) {
                        // checkContainsNgt needs a CharArrayReader because it scans the whole
                        // content and then rewinds it with reset(). Other readers are copied into
                        // a char buffer first, so the same reader can still be handed to
                        // DocumentContent from its start.
                        if (!(content instanceof CharArrayReader)) {
                            CharArrayReaderWriter tmp = new CharArrayReaderWriter();
                            try {
                                tmp.loadFrom(content);
                            } catch (IOException e) {
                                modelReadException = new MTextFormatResourceNotFoundException(e.getMessage(),
                                        e.getLocalizedMessage(), e, modelName);
                                content = new CharArrayReader(new char[0]);
                            }
                            content = tmp.toReader();
                        }
                        // Resolving is only allowed when no line of the model is an NGT or NDL
                        // command.
                        mayResolve = checkContainsNgt((CharArrayReader) content);
                    } else {
                        mayResolve = true;
                    }
                }
                mDocumentContentBuilder.startModel(resourceName, modelName, originalLine, implicitModel, requiredPosition, mayResolve);

                if (modelReadException == null) {
                    try {
                        int documentOffset = mDocumentContentBuilder.currentPosition();

                        int pos = line.indexOf(';');
                        ModelParameters params = storeModelParameters(line, pos, documentOffset);
                        try {
                            String resolvedModelName = modelResource == null ? modelName :
                                    modelResource.getName().getFullName();
                            if (mDocumentContentBuilder.getGlobalSettings().isGenerateModelrefKeys()) {
                                mCommandHandler.handleKey("MT-MODELREF", resolvedModelName, KeyValuePair.KeyScope.DOCUMENT);
                            }
                            DocumentContent documentContent = new DocumentContent(resolvedModelName, content, mMaxIterationCount);
                            if (modelResource != null) {
                                documentContent.setValidSince(modelResource.getValidSince());
                            }
                            mState.nextLevel(mDocumentContentBuilder.currentPosition(), documentContent, 1);
                        } catch (IOException e) {
                            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(),
                                    e.getLocalizedMessage(), e);
                        }
                        params.putToDocument();
                    } catch (MTextFormatException e) {
                        modelReadException = e;
                    }
                }
                // endModel runs before rethrowing so that every startModel above has a matching
                // end, even when the model content was never pushed.
                if (modelReadException != null) {
                    mDocumentContentBuilder.endModel();
                    throw modelReadException;
                }
            }
        }
    }

    private boolean checkContainsNgt(CharArrayReader content) {
        try {
            try {
                BufferedReader br = new BufferedReader(content);
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.length() > 0) {
                        MTextCommand cmd = MTextCommand.UNKNOWN;
                        if (line.charAt(0) == '.') {
                            cmd = MTextCommand.getCommand(line);
                        }

                        // A line that does not start with '.' may still become a command once its
                        // variables are resolved. Errors while resolving are ignored, and such a
                        // line counts as plain text.
                        if (MTextCommand.UNKNOWN.equals(cmd)) {
                            if (EditSet.containsVariable(line)) {
                                try {
                                    EditSet.ResolveResult resolveResult = mDocumentContentBuilder.getState().
                                            preprocessResolveVariables(line, getBuilderState().getCurrentPosition());
                                    String resolved = resolveResult.getResolvedLine();
                                    if (resolved.length() > 0 && resolved.charAt(0) == '.') {
                                        cmd = MTextCommand.getCommand(resolved);
                                    }
                                } catch (MTextFormatException e) {
                                  //ignore
                                }
                            }
                        }

                        if (MTextCommand.NGT.equals(cmd) || MTextCommand.NDL.equals(cmd)) {
                            return false;
                        }
                    }
                }
                return true;  //no NGT/NDL found
            } finally {
                // The rewind runs on every path, including the early return on NGT/NDL, so the
                // caller always reads the content from the first character.
                content.reset();
            }
        } catch (IOException e) {  //should not occur
           //ignore
        }
        // Reached only after an IOException. The model is then treated as free of NGT/NDL, so
        // resolving stays allowed.
        return true;  //no NGT/NDL found or an error occurred
    }

    private ModelParameters storeModelParameters(String line, int pos, int documentOffset) {
        int len = line.length();
        StringBuffer val = new StringBuffer();
        ModelParameters params = new ModelParameters(documentOffset);
        if (pos > -1) {
            // Parameters follow the first ';'. The loop starts after it, or at index 0 when the
            // line starts with ';'. Each further ';' hands the buffer to params.add.
            for (int i = pos == 0 ? 0 : pos + 1; i < len; i++) {
                char c = line.charAt(i);
                if (c == ';') {
                    params.add(val);

                } else {
                    val.append(c);
                }
            }
        }
        // The trailing segment is only added when it is non-empty and Constants.isDpy rejects it.
        if (val.length() > 0) {
            String valStr = val.toString();
            if (!Constants.isDpy(valStr)) {
                params.add(val);
            }
        }
        return params;
    }

    private void processTableHeaderFooter(AbstractTableHeaderFooterInstance header, int documentPos,
                                          boolean processingHeader) {
        try {
            boolean prevInsideHeaderFooter = mDocumentContentBuilder.isInsideHeaderFooter();
            boolean prevProcessingTableHeaderFooter = mDocumentContentBuilder.isProcessingTableHeaderFooter();
            mDocumentContentBuilder.setInsideHeaderFooter(true);
            mDocumentContentBuilder.setProcessingTableHeaderFooter(true);
            // Builder flags, table state and table styles are saved here and restored in the
            // finally block. A table header or footer processed in the middle of other content
            // then leaves the outer state as it was.
            DocumentContentBuilder.TableBuildingState prevTableBuildingState = mDocumentContentBuilder.getInsideTable();
            mDocumentContentBuilder.setInsideTable(DocumentContentBuilder.TableBuildingState.TABLE);

            TableStyles prevTableStyles = mDocumentContentBuilder.getCommandHandler().getCurrentTableStyles();
            mDocumentContentBuilder.getCommandHandler().setCurrentTableStyles(new TableStyles(header));

            mDocumentContentBuilder.setCurrentPosition(documentPos);
            try {
                DocumentContent content;
                try {
                    content = new DocumentContent(
                            processingHeader ? ".TABLEHEADER" : ".TABLEFOOTER",
                            new StringReader(header.getSourceLines().toString()), mMaxIterationCount);
                } catch (IOException e) {
                    throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                            e.getMessage(), e.getLocalizedMessage(), e);
                }

                processHeaderContent(content);

                // The styles collected while reading the header or footer lines are applied before
                // the finally block puts back the outer table styles.
                mDocumentContentBuilder.getCommandHandler().getCurrentTableStyles().apply();
                mDocumentContentBuilder.getCommandHandler().ensureEmptyCellsVisible(header);
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(prevInsideHeaderFooter);
                mDocumentContentBuilder.setInsideTable(prevTableBuildingState);
                mDocumentContentBuilder.setProcessingTableHeaderFooter(prevProcessingTableHeaderFooter);
                mDocumentContentBuilder.getCommandHandler().setCurrentTableStyles(prevTableStyles);
            }
        } catch (MTextFormatException ex) {
            String headerStr = processingHeader ? "header" : "footer";
            Debug.message("MTextFormattingDocumentReader: error processing table" + headerStr + " in " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    @Override
    public void processHeaderContent(DocumentContent content) throws IOException {
        mState.nextLevel(mDocumentContentBuilder.currentPosition(), content, 3);
        int startLevel = mState.getCurrentLevel();
        try {
            loadCurrentContent();
        } finally {
            // Comparing with the level captured after nextLevel keeps prevLevel from popping a
            // second time when the content already left its own level.
            if (mState.getCurrentLevel() == startLevel) {
                prevLevel();  //should always be true except if an runtime exception occurs
            }
        }
    }

    private void processTopBot(AbstractPageHeader header, boolean processingHeader) {
        try {
            mDocumentContentBuilder.setInsideHeaderFooter(true);
            // Cleared before reading so that only an exit model set by this header's own content
            // is appended afterwards.
            mExitModel = null;
            try {
                DocumentContent headerContent = getHeaderContent(header);
                mState.nextLevel(mDocumentContentBuilder.currentPosition(), headerContent, 3);
                int startLevel = mState.getCurrentLevel();
                try {
                    loadCurrentContent();
                    appendExitModel();
                } finally {
                    if (mState.getCurrentLevel() == startLevel) {
                        prevLevel();  //should always be true except if an runtime exception occurs
                    }
                }
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                // The flag is set back to false on every exit, not to its earlier value.
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            String headerStr = processingHeader ? "header" : "footer";
            Debug.message("MTextFormattingDocumentReader: error processing " + headerStr + " for " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    @Override
    public DocumentContent getHeaderContent(AbstractPageHeader header) throws MTextFormatException {
        char[] lines = header.getLines();
        String modelName = header.getModelName();
        Reader content;
        String resourceName;
        // A referenced model takes precedence over the inline lines of the header. Inline content
        // gets ".TOP START" or ".BOT START" as its resource name.
        if (modelName != null) {
            IDocumentResource model = getModelResource(modelName);
            content = model.getTextContent();
            resourceName = model.getName().getFullName();
        } else {
            resourceName = header instanceof PageHeader ? ".TOP START" : ".BOT START";
            content = new CharArrayReader(lines);
        }
        try {
            DocumentContent headerContent = new DocumentContent(resourceName, content, mMaxIterationCount);
            return headerContent;
        } catch (IOException e) {
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                    e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * The exit model is appended as an extra line and read by another loadCurrentContent call.
     * prevLevel then runs unconditionally, even when loading fails.
     */
    private void appendExitModel() throws MTextFormatException, IOException {
        if (mExitModel != null) {
            appendLine(mExitModel);

            try {
                loadCurrentContent();  //additional line
            } finally {
                prevLevel();
            }
        }
    }

    private void processWatermark(Watermark watermark) {
        String modelName = watermark.getModelName();
        try {
            Reader content = null;
            String resourceName = "";
            if (modelName != null) {
                IDocumentResource model = getModelResource(modelName);
                content = model.getTextContent();
                resourceName = model.getName().getFullName();
            }

            mDocumentContentBuilder.setInsideHeaderFooter(true);  //watermarks are processed as header
            mExitModel = null;
            try {
                mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                        new DocumentContent(resourceName, content, mMaxIterationCount), 3);
                int startLevel = mState.getCurrentLevel();
                try {
                    loadCurrentContent();
                } finally {
                    if (mState.getCurrentLevel() == startLevel) {
                        prevLevel();  //should always be true except if an runtime exception occurs
                    }
                }
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            String headerStr = "watermark";
            Debug.message("MTextFormattingDocumentReader: error processing " + headerStr + " for " +
                    mDocument.getName() + " :" + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    private void processNote(Note note) {
        try {
            mDocumentContentBuilder.setInsideHeaderFooter(true);  //notes are processed as header
            mExitModel = null;
            try {
                // Notes use the two-argument DocumentContent constructor, so mMaxIterationCount is
                // not passed for them.
                DocumentContent content = new DocumentContent(note.getId(), new StringReader(note.getSourceLines()));
                processHeaderContent(content);
            } catch (IOException e) {
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e);
            } finally {
                mDocumentContentBuilder.setInsideHeaderFooter(false);
            }
        } catch (MTextFormatException ex) {
            Debug.message("MTextFormattingDocumentReader: error processing note with Id = " + note.getId() + " :"
                    + ex.toString(), 3);
            handleFormatException(ex);
        }
    }

    private void notifyPageBreak(boolean pageStarted, int documentPos, Point nextPageSizeOverride) {
        // Without an OCL handler, page events are not sent at all. Handler errors are reported as
        // OCL_HANDLER_FAILURE through handleFormatException and never propagate to the caller.
        if (mOclHandlerWrapper != null) {
            try {
                if (pageStarted) {
                    mOclHandlerWrapper.pageStarted(documentPos, false, nextPageSizeOverride);
                } else {
                    mOclHandlerWrapper.pageEnded(documentPos, false);
                }
            } catch (ExtensionException e) {
                Debug.message("MTextFormattingDocumentReader: error from OCL handler: " + e.toString()
                        + ", document :" + mDocumentName, 3);
                handleFormatException(new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                        e.getMessage(), e.getLocalizedMessage(), e));
            }
        }
    }

    @Override
    public PageBreakResult afterPageBreak(int pageNumber, int documentPos, int nextPageStartSectionPosition,
                                          boolean sendEvent, Point nextPageSizeOverride,
                                          HeaderType... requestedHeaderTypes) {
        if (sendEvent) {
            // The event carries the start position of the next page's section, while the section
            // lookup below uses documentPos.
            notifyPageBreak(true, nextPageStartSectionPosition, nextPageSizeOverride);
        }
        mDocumentContentBuilder.setLastPageBreakPosition(documentPos);

        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();

        DocumentSection section = state.getTopLevelSectionAtPosition(documentPos);
        // If no top-level section is found at documentPos, the section currently being built is
        // used instead.
        if (section == null) {
            section = state.getCurrentTopLevelSection();
        }

        Watermark watermark = section.getWatermark();
        PageHeader header = section.getPageHeader();
        WatermarkInstance watermarkInstance = null;
        PageHeaderInstance headerInstance = null;
        AbstractTableHeaderFooterInstance tableHeaderInstance = null;
        // If a type is requested more than once, a new instance is created each time, and only the
        // last one is returned.
        for (HeaderType type : requestedHeaderTypes) {
            if (HeaderType.WATERMARK == type) {
                watermarkInstance = createNextWatermarkInstance(pageNumber, section, documentPos, state, watermark);
            }
            if (HeaderType.HEADER == type) {
                headerInstance = createNextHeaderInstance(pageNumber, section, documentPos, state, header);
            }
            if (HeaderType.TABLE_HEADER == type) {
                tableHeaderInstance = createNextTableHeaderFooterInstance(pageNumber, documentPos, state, true);
            }
        }

        if (watermarkInstance == null && headerInstance == null && tableHeaderInstance == null) {
            return null;
        } else {
          // Page footer and table footer slots are always null here. Returns null when no instance
          // of any requested type was created.
          return new PageBreakResult(headerInstance, null, watermarkInstance, tableHeaderInstance, null);
        }
    }

    private AbstractTableHeaderFooterInstance createNextTableHeaderFooterInstance(int pageNumber, int documentPos,
                                                                               DocumentBuilderState state, boolean header) {
        // Visitor events stay stopped while the instance is inserted and filled. The finally block
        // closes the instance and restarts events even when the insert returned null.
        state.stopVisitorEvents();
        try {
            AbstractTableHeaderFooterInstance instance = state.insertTableHeaderFooterInstance(documentPos, header);
            if (instance != null) {
                // The header or footer flag on the stack is saved and restored, so nested table
                // processing sees its enclosing value again.
                boolean prevInsideTableHeaderFooter = header ?
                        getTableHeaderFooterStack().isInsideTableHeader() : getTableHeaderFooterStack().isInsideTableFooter();
                if (header) {
                    getTableHeaderFooterStack().setInsideTableHeader(true);
                } else {
                    getTableHeaderFooterStack().setInsideTableFooter(true);
                }
                try {
                    processTableHeaderFooter(instance, documentPos, header);
                } finally {
                    if (header) {
                        getTableHeaderFooterStack().setInsideTableHeader(prevInsideTableHeaderFooter);
                    } else {
                        getTableHeaderFooterStack().setInsideTableFooter(prevInsideTableHeaderFooter);
                    }
                }

                Table table = instance.getParentTable();
                // The instance is registered with its table for this page only after its content
                // has been processed.
                table.setHeaderFooterInstace(pageNumber, instance, header);
            }
            return instance;
        } finally {
            state.closeTableHeaderFooterInstance();
            state.startVisitorEvents();
        }
    }

    private void checkHeaderInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        // Makes sure every possible header of every section has at least one instance. Missing
        // ones are inserted at the last offset of the section, with page number 0.
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (PageHeader header : section.getAllPosiblePageHeaders()) {
                if (header.getFirstInstance() == null) {
                    createNextHeaderInstance(0, section, section.getEndOffset() - 1, state, header);
                }
            }
        }
    }

    private void checkFooterInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (PageFooter footer : section.getAllPosiblePageFooters()) {
                if (footer.getFirstInstance() == null) {
                    createNextFooterInstance(0, section, section.getEndOffset() - 1, state, footer);
                }
            }
        }
    }

    private void checkWatermarkInstanceCreated() {
        AbstractDocumentBuilderState state = getBuilderState();
        Document document = state.getDocument();
        for (int i = 0; i < document.getChildCount(); i++) {
            DocumentSection section = (DocumentSection) document.getSection(i);
            for (Watermark watermark : section.getAllPossibleWatermarks()) {
                // Unlike the header and footer loops, possible watermarks can be null here and are
                // skipped.
                if (watermark != null && watermark.getFirstInstance() == null) {
                    createNextWatermarkInstance(0, section, section.getEndOffset() - 1, state, watermark);
                }
            }
        }
    }

    @Override
    public void checkTableHeaderCreated(Table table) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        // Skipped while inside a header or footer. Otherwise creates the first table header only
        // when the table has header lines and no instance yet.
        if (!state.isInsideHeaderFooter() && table.getFirstHeaderFooterInstance(true) == null &&
                table.getHeaderLines() != null && !table.getHeaderLines().isEmpty()) {
            createNextTableHeaderFooterInstance(0, state.getCurrentPosition(), state, true);
        }
    }

    @Override
    public void checkTableFooterCreated(Table table) {
        DocumentBuilderState state = (DocumentBuilderState) getBuilderState();
        if (!state.isInsideHeaderFooter() && table.getFirstHeaderFooterInstance(false) == null &&
                table.getFooterLines() != null && !table.getFooterLines().isEmpty()) {
            createNextTableHeaderFooterInstance(0, state.getCurrentPosition(), state, false);
        }
    }

    private PageHeaderInstance createNextHeaderInstance(int pageNumber, DocumentSection section, int documentPos,
                                                        AbstractDocumentBuilderState state, PageHeader header) {
        if (header != null && header.isNone()) {
            return null;
        }
        // The skip flag is read only after the isNone check, so a suppressed header does not use
        // it up. A null header does use it up.
        if (mSkipNextHeader) {
            mSkipNextHeader = false;
            return null;
        }
        state.stopVisitorEvents();
        try {
            if (header == null) {
                return null;
            }
            // closePageHeaderInstance runs even when processTopBot fails. Errors inside
            // processTopBot are already handled there, so the instance is still registered.
            PageHeaderInstance instance = state.insertPageHeaderInstance(documentPos);
            try {
                processTopBot(header, true);
            } finally {
                state.closePageHeaderInstance();
            }

            header.setInstance(pageNumber, section, instance);
            return instance;
        } finally {
            state.startVisitorEvents();
        }
    }

    private WatermarkInstance createNextWatermarkInstance(int pageNumber, DocumentSection section, int documentPos,
                                                          AbstractDocumentBuilderState state, Watermark watermark) {
        // Unlike headers, the skip flag is used up whatever the watermark is, null included.
        if (mSkipNextWatermark) {
            mSkipNextWatermark = false;
            return null;
        }
        state.stopVisitorEvents();
        try {
            if (watermark == null) {
                return null;
            }
            WatermarkInstance instance = state.insertWatermarkInstance(documentPos);
            try {
                processWatermark(watermark);
            } finally {
                state.closeWatermarkInstance(watermark);
            }

            watermark.setInstance(pageNumber, section, instance);
            return instance;
        } finally {
            state.startVisitorEvents();
        }
    }
}
