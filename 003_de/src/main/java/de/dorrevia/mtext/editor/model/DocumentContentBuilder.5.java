package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.DocumentView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.PageBreakView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.statics.StaticSection;
import de.dorrevia.mtext.resource.DocumentName;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Class used to build the content of a document through the handling of the MTextDocumentSyntaxHandler interface methods.
 */
public class DocumentContentBuilder {

    private GlobalSettings mGlobalSettings;

    private MTextDocumentReaderConfiguration mConfiguration;

    private AbstractDocumentBuilderState mState;

    private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(mCommandHandler);

    private final Stack<MarkInfo> mMarkInfos;

    private boolean mEditorFormat = true;

    private IResourceProvider mProvider;
    private int mIncludeCounter;

    private final StaticSectionViewProvider mStaticSectionViewProvider;
    private int mLastPageBreakPosition;
    private boolean mHadStaticSectionPages;

    /**
     * Each table level pairs the section class that encloses the current position with the class
     * of the child parts it holds.
     */
    enum TableBuildingState {
        NONE(DocumentSection.class, AbstractDocumentPart.class),
        TABLE(Table.class, TableRow.class),
        ROW(TableRow.class, TableCell.class),
        CELL(TableCell.class, AbstractDocumentPart.class);

        private final Class<? extends AbstractDocumentSection> mTablePartClass;
        private final Class<? extends AbstractDocumentPart> mChildPartClass;

        TableBuildingState(Class<? extends AbstractDocumentSection> tablePartClass, Class<? extends AbstractDocumentPart> childPartClass) {
            mTablePartClass = tablePartClass;
            mChildPartClass = childPartClass;
        }

        public Class<? extends AbstractDocumentSection> getTablePartClass() {
            return mTablePartClass;
        }

        public Class<? extends AbstractDocumentPart> getChildPartClass() {
            return mChildPartClass;
        }
    }

    /**
     * Moves the end mark of a model that was started inside a table into the table part the builder is currently in.
     * <p>
     * If the current table part differs from the one where the model was started, or the mark info requests a fixed
     * end mark position, the old ModelEndMark is deleted and a reparented end mark is added to a paragraph of the
     * current table part (a new paragraph is added if needed). Otherwise this method does nothing.
     *
     * @param startModelMarkPosition the document offset of the ModelStartMark
     * @param modelMarkInfo the mark info recorded when the model start mark was inserted, may be null
     */
    private void fixTableModelEnd(int startModelMarkPosition, MarkInfo modelMarkInfo) {

        DocumentBuilderTableState tableState = mState.getTableState();

        AbstractDocumentPart tableChildPart = getTablePartAtPosition(currentPosition(), tableState.getInsideTable().getTablePartClass());
        boolean diffTablePart = tableState.getInsideTable() != tableState.getStartModelInsideTable();
        // The table level can match while the model still started in another row or cell. A
        // differing start offset of the enclosing part also counts as a different table part.
        diffTablePart |= tableState.getStartModelInsideTable() != TableBuildingState.NONE
                && tableState.getInsideTable() == tableState.getStartModelInsideTable()
                && tableState.getStartModelTablePartPosition() != tableChildPart.getStartOffset();
        if (diffTablePart || modelMarkInfo != null && modelMarkInfo.isFixedModelEndMarkPosition()) {
            Element element = mState.getElementAt(startModelMarkPosition);
            if (element instanceof ModelStartMark startMark) {

                int modelEndPosition = mState.findModelEnd((ModelStartMark)element);
                AbstractDocumentPart part = mState.getPartAtPosition(modelEndPosition);

                Class<? extends AbstractDocumentSection> tablePartClass = tableState.getInsideTable().getTablePartClass();
                AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition(), tablePartClass);
                if (tableSection != null) {
                    tableChildPart = getTablePartAtPosition(currentPosition(),
                            mState.getTableState().getInsideTable().getChildPartClass());
                    element = mState.getElementAt(modelEndPosition);
                    if (element instanceof ModelEndMark oldEndMark) {
                        // Delete the old ModelEndMark.
                        part.delete(modelEndPosition, 1, null, false);

                        // Determine the target context to add the end mark.
                        Paragraph par;
                        if (tableChildPart instanceof Paragraph) {
                            par = (Paragraph)tableChildPart;
                        } else {
                            // With no child part, or only the section itself, the paragraph is
                            // appended at the end. Otherwise it goes at the child's index, ahead
                            // of that child.
                            int index = tableChildPart == null || tableChildPart == tableSection ? tableSection.getChildCount()
                                    : tableSection.getChildIndex(tableChildPart);
                            par = addParagraph(tableSection, index);
                            // Moves the current position forward to the new paragraph's offset,
                            // because later inserts happen there.
                            mState.incCurrentPosition(par.getDocumentOffset() - mState.getCurrentPosition());
                        }
                        ModelEndMark newEndMark = oldEndMark.reparent(par, null);

                        // The end mark is placed before a trailing IncludeEndMark so the model
                        // still closes inside the included document.
                        int insertPosition = par.getChildCount();
                        if (par.getChildCount() > 0 && par.getChild(insertPosition - 1) instanceof IncludeEndMark ) {
                            insertPosition--;
                        }
                        par.add(insertPosition, newEndMark);
                        mState.setCurrentPosition(newEndMark.getDocumentOffset());
                        // Records the new end mark for this start mark, so later lookups of the
                        // model end find the moved mark.
                        mState.updateModelMark(startMark, startMark, newEndMark);
                    }
                }
            }
        }
    }

    private Paragraph addParagraph(AbstractDocumentSection tableSection, int index) {
        return addParagraph(tableSection, index, tableSection.getElementFont());
    }

    private Paragraph addParagraph(AbstractDocumentSection tableSection, int index, FontData font) {
        Paragraph par = tableSection.addParagraph(index, font, false);
        par.setModelAligned(mState.isInModel());
        return par;
    }

    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {
        private static final String DEFAULT_GROUP_NAME = "default_group";

        private final FontWarningHandler mFontWarnings = new FontWarningHandler();

        @Override
        void notImplementedError(MTextCommand command, String method) throws NotImplementedException {
        }

    }

    /**
     * Starts an included document. Only the outermost include inserts the include marks.
     */
    void startIncludedDocument(String documentName, String description, String includePassword) {
        // Includes can nest, but only the outermost one inserts marks and pushes a MarkInfo.
        // endIncludeDocument pops that MarkInfo only when the counter is back at zero, so every
        // start call needs exactly one end call.
        if (mIncludeCounter == 0) {
            mState.setInIncludeDocument(true);
            mState.setInProtectedSection(true);
            int added = 0;
            int includeStart = currentPosition();
            added = mState.insertIncludeDocument(includeStart, mState.getCurrentFont(), documentName, description, includePassword);
            mMarkInfos.push(new MarkInfo(includeStart, added, null));
            // Steps past the include start mark only if marks were actually inserted.
            if (added > 0) {
                mState.incCurrentPosition();
            }
        }
        mIncludeCounter++;
    }

    void endIncludeDocument() {
        mIncludeCounter--;
        if (mIncludeCounter == 0) {
            FontData font = mState.getCurrentFont();
            // The pop pairs with the push made when the outermost include started.
            MarkInfo markInfo = mMarkInfos.pop();
            int startMarkPosition = markInfo.getStartMarkPosition();
            int added = markInfo.getElementsAdded();
            if (font != null && added > 0) {
                Element e = mState.getElementAt(currentPosition());
                // Replace the IncludeEndMark by one with the current font if its font differs.
                if (e instanceof IncludeEndMark modelEnd) {
                    if (!font.equals(modelEnd.getFont())) {
                        // The end mark is only swapped when the recorded start position still
                        // holds an IncludeStartMark.
                        e = mState.getElementAt(startMarkPosition);
                        if (e instanceof IncludeStartMark) {
                            Paragraph parent = (Paragraph)modelEnd.getParent();
                            IncludeEndMark newModelEnd = new IncludeEndMark(parent, mState.getCurrentFont());
                            parent.replaceElement(modelEnd, newModelEnd);
                        }
                    }
                }
                // Steps past the include end mark, which exists only when marks were added.
                mState.incCurrentPosition();
            }
            mState.setInProtectedSection(false);
            mState.setInIncludeDocument(false);
        }
    }

    /**
     * Reads a line with the signature information and appends the signature.
     *
     * @param line with the signature definition
     */
    private void parseSignature(String line) {
        // Field order is command;type;login;date;time;user. StringTokenizer skips empty fields, so
        // ";;" shifts every later value one slot left.
        StringTokenizer tok = new StringTokenizer(line, ";");
        // A line with no token at all makes nextToken throw NoSuchElementException.
        tok.nextToken();// Command

        SignatureType type = SignatureType.LEFT;
        if (tok.hasMoreTokens()) {
            String s1 = tok.nextToken();
            if (s1.length() > 0) {
                type = SignatureType.fromMTextChar(s1.charAt(0));
            }
        }
        String login = tok.hasMoreTokens() ? tok.nextToken() : "";
        String date = tok.hasMoreTokens() ? tok.nextToken() : "";
        String time = tok.hasMoreTokens() ? tok.nextToken() : "";
        String user = tok.hasMoreTokens() ? tok.nextToken() : "";

        // The constructor takes user before date and time, unlike the order in the line.
        Signature signature = new Signature(login, user, date, time, type);
        mState.appendSignature(signature);
    }

    /**
     * Inside a model, a new paragraph is forced only for an explicit paragraph that began before
     * the model offset and has no model-generated content from there on. Outside a model, a
     * paragraph marked as not model aligned is reused. Otherwise space after the paragraph, or the
     * state's auto-create check, forces a new one.
     */
    private boolean checkNeedForceNewParagraph() {
        boolean forceNew = true;
        if (mState.isInModel()) {
            Paragraph paragraph = mState.getCurrentParagraph();
            // Only an explicit paragraph started before the current model, without model generated content there,
            // forces a new paragraph.
            if (paragraph.isExplicit() && paragraph.getStartOffset() < mState.getCurrentModelOffset()) {
                if (paragraph.isRangeModelGenerated(mState.getCurrentModelOffset())) {
                    forceNew = false;
                }
            } else {
                forceNew = false;
            }
        } else {
            Paragraph paragraph = mState.getCurrentParagraph();
            if (Boolean.FALSE.equals(paragraph.getModelAligned())) {
                forceNew = false;
            } else {
                forceNew = paragraph.getSpaceAfter() > 0;
                if (!forceNew) {
                    forceNew = mState.verifyAutoCreateParagraph();
                }
            }
        }
        return forceNew;
    }

    private DocumentSection startMultipleColumns(int[] columnStarts) {
        CommandBox boxStart = null;
        // Clears any pending new-section request, because this method decides the section break
        // itself.
        mState.setNextTextInNewSection(0);
        DocumentSection currentSection = mState.getCurrentSection();
        if (currentSection.isTextFrame()) {
            throw new MTextFormatException(MTextFormattingErrorType.MULTICOLUMN_IN_TEXTFRAME, "Section with multiple columns cannot be used inside of a text frame.",
                    Localizator.getMessage("ERROR_MULTICOLS_NOT_IN_TEXTFRAME"));
        }
        // An open box start, with no box end in the current paragraph, is moved to the new column
        // section and closed there.
        if (currentSection.getChildCount() > 0) {
            Paragraph para = mState.getCurrentParagraph();
            boxStart = para.getBoxStart();
            if (boxStart != null && para.getBoxEnd() == null) {
                para.setBoxStart(null);
            } else {
                boxStart = null;
            }
            // A new section is only started when the current one has real content. An empty single
            // paragraph is reused for the columns.
            if (currentSection.getChildCount() > 1 || para.containsAnyText(true)
                    || para.getTopLineDistance() != null) {
                mState.insertSectionBreak();
            }
        }
        mState.setColumnCount(columnStarts.length, columnStarts);
        mState.setCurrentColumn(0);
        // Ensure having a paragraph
        autoStartParagraph(ParagraphAlign.ALIGN_NONE,
                false, KeepIndents.NONE);

        mState.setWordWrap(false);
        DocumentSection section = mState.getCurrentSection();
        if (boxStart != null) {
            section.setBoxStart(boxStart);
            section.setBoxEnd(new CommandBox(section, section.getElementFont(), CommandBox.BOX_END, null, null));
        }
        return section;
    }

    private TableCell getTableCell(int documentPosition) {
        return getTablePartAtPosition(documentPosition, TableCell.class);
    }

    private TableRow getTableRow(int documentPosition) {
        return getTablePartAtPosition(documentPosition, TableRow.class);
    }

    private Table getTable(int documentPosition) {
        return getTablePartAtPosition(documentPosition, Table.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T getTablePartAtPosition(int documentPosition, Class<T> partClass) {
        AbstractDocumentPart part = mState.getPartAtPosition(documentPosition);
        while (part != null) {
            if (partClass.isAssignableFrom(part.getClass())) {
                return (T) part;
            } else {
                part = part.getParent();
            }
        }

        return null;
    }

    private int getLineSpacing() {
        // Falls back to the default spacing when font 0 is not defined.
        return mState.getDefinedFont(0) == null ? Constants.DEFAULT_LINE_SPACING_TWIPS
                : mState.getDefinedFont(0).getLineSpacing();
    }

    /**
     * For 3 blank lines: a line break if the paragraph already has text, then two rounds of space
     * plus break, then one space, with the next text on a new line. Each blank line holds a space.
     * A count of zero or less inserts at most the leading break.
     */
    void insertBlankLines(int blanklines) {
        FontData current = mState.getCurrentFont();
        int currentFontNr = mState.getCurrentFontNr();
        try {
            // Inside a model, blank lines use font 0. The finally block restores the caller's font
            // even if an insert fails.
            if (mState.getDefinedFont(0) != null && mState.isInModel()) {
                mState.setCurrentFont(0, mState.getDefinedFont(0));
            }
            if (mState.getCurrentParagraph().containsAnyText(true)) {
                mState.insertLineBreak();
            }
            for (int i = 0; i < blanklines - 1; i++) {
                mState.insertChar(' ');
                mState.insertLineBreak();
            }
            if (blanklines > 0) {
                mState.insertChar(' ');
                mState.setNextTextOnNewLine(true, null);
            }
        } finally {
            mState.setCurrentFont(currentFontNr, current);
        }
    }

    /**
     * Turns "<n>" tab markers into blanks that pad up to column n. A null description is treated
     * as empty, and text without '<' is returned unchanged.
     */
    static String parseModelDescription(String description) {
        if (description == null) {
            description = "";
        }
        int pos = description.indexOf('<');
        if (pos < 0) {
            return description;
        }
        StringBuffer dsc = new StringBuffer(description.substring(0, pos));
        int state = 0;
        int leftIdx = pos;
        int iTab = 0;
        for (int i = pos; i < description.length(); i++) {
            char c = description.charAt(i);
            switch (state) {
            case 0:
                if (c == '<') {
                    state = 1;
                    leftIdx = i;
                } else {
                    dsc.append(c);
                }
                break;
            case 1:
                if (c >= '0' && c <= '9') {
                    iTab = c - '0';
                    state = 2;
                } else {
                    state = 0;
                    dsc.append('<');
                    // Step back so the character after a lone '<' is handled again in state 0,
                    // where it is copied or opens a new marker.
                    i--;
                }
                break;
            case 2:
                if (c == '>') {
                    // The gap is measured against the marker's index in the raw description, not
                    // in the output, and is at least one blank. For "Name<10>x" the marker starts
                    // at index 4, so 10 - 4 = 6 blanks give "Name      x" with x at column 10.
                    // "ab<1>c" gets one blank.
                    int blanks = Math.max(1, iTab - leftIdx);
                    for (int j = 0; j < blanks; j++) {
                        dsc.append(" ");
                    }
                    state = 0;
                } else if (c >= '0' && c <= '9') {
                    iTab = 10 * iTab + c - '0';
                } else {
                    state = 0;
                    i--;
                    dsc.append(description.substring(leftIdx, i));
                }
                break;
            default:
            }
        }
        return dsc.toString();
    }

    protected int currentPosition() {
        return mState.getCurrentPosition();
    }

    protected void setCurrentPosition(int position) {
        mState.setCurrentPosition(position);
    }

    MTextDocumentReaderConfiguration getConfiguration() {
        return mConfiguration;
    }

    GlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }

    AbstractDocumentBuilderState getState() {
        return mState;
    }

    void setInsideHeaderFooter(boolean value) {
        mState.setInsideHeaderFooter(value);
    }

    boolean isInsideHeaderFooter() {
        return mState.isInsideHeaderFooter();
    }

    /**
     * The error is attached to the start mark of the current model. Outside a model, or with no
     * start mark at that offset, it is dropped.
     */
    void handleModelError(ModelError modelError) {
        if (mState.isInModel()) {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark model) {
                model.addError(modelError);
            }
        }
    }

    public void checkBaseSet() throws MTextFormatException {
        if (!mState.isBaseSet()) {
            throw new MTextFormatException(MTextFormattingErrorType.NO_BASE_ERROR);
        }
    }

    public void endCurrentParagraph() {
        Paragraph currentParagraph = mState.getCurrentParagraph();
        mState.setNextTextInNewParagraph(currentParagraph.getAlign(),
                KeepIndents.BASIC);
    }

    public void handleModel(MTextModelType modelType,
            MTextModelSingletonType singletonType, String title, boolean staticModel) {

        if (!mState.isInsideHeaderFooter()) {
            if (mState.isInTopLevelModel()) {
                mState.setModelType(modelType);

                int ofs = mState.getCurrentModelOffset();
                Element e = mState.getElementAt(ofs);
                if (e instanceof ModelStartMark model) {
                    if (mEditorFormat) {
                        title = resolveResourceBundleString(title);
                    }
                    model.setTitle(title);
                    model.setSingleton(singletonType);
                }
            }

            if (staticModel) {
                OCLHandlerWrapper oclHandlerWrapper = mCommandParser.getOclHandlerWrapper();

                if (oclHandlerWrapper != null) {
                    DocumentSection currentSection = mState.getCurrentSection();
                    int disablePosition;
                    // With nothing visible yet in the section, page events are suppressed from the
                    // section start instead of from the current position.
                    if (currentSection.hasVisibleContent() || currentSection.hasVisibleAttachment()) {
                        // Disable page events from the current position
                        disablePosition = mState.getCurrentPosition();
                    } else {
                        // Disable page events from the start of the current section
                        disablePosition = currentSection.getStartOffset();
                    }
                    oclHandlerWrapper.setPageEventsDisabledFrom(disablePosition);
                }

                try {
                    // No page break so far and no static pages sent means the static model would
                    // land on the first page.
                    boolean firstPage = mLastPageBreakPosition == 0 && !mHadStaticSectionPages;
                    Document document = mState.getDocument();
                    boolean containedText = document.containsText(mLastPageBreakPosition, document.getLength(),
                            3);
                    // A page-breaking section is only opened when it would not leave an empty
                    // first page.
                    if (!firstPage || containedText) {
                        appendLine(".SECTION BreakBefore=Page PageNumberStart=1 header=None footer=None watermark=None");
                    }
                    DocumentName modelResourceName = mState.getModelResourceName();

                    if (modelResourceName != null) {
                        int pageBreakPosition = mLastPageBreakPosition;
                        endCurrentParagraph();
                        String uri = StaticSection.createStaticModelUri(modelResourceName, mProvider);
                        mState.insertStaticModelMark(uri);
                        endCurrentParagraph();
                        if (oclHandlerWrapper != null) {
                            // The section command counts as having produced a page break only if
                            // the break position moved and lies before the point where page events
                            // were suppressed.
                            boolean producedPageBreak = pageBreakPosition != mLastPageBreakPosition
                                    && mLastPageBreakPosition < oclHandlerWrapper.getPageEventsDisabledFrom();
                            DocumentView staticSectionView;
                            try {
                                staticSectionView = mStaticSectionViewProvider.getStaticSectionDocumentView(uri,
                                        firstPage);
                            } catch (FormatterException e) {
                                throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e);
                            }
                            oclHandlerWrapper.setPageEventsDisabledFrom(-1);
                            // Without a page break of its own, but with text before it, the page
                            // holding that text is ended here before the static pages are
                            // reported.
                            if (!producedPageBreak && containedText) {
                                try {
                                    oclHandlerWrapper.pageEnded(mState.getCurrentPosition(), false);
                                    firstPage = false;
                                } catch (ExtensionException e) {
                                    throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE,
                                            e.getMessage(), e.getLocalizedMessage(), e);
                                }
                            }
                            sendStaticSectionPageStart(oclHandlerWrapper, staticSectionView, firstPage);
                            sendStaticSectionPages(oclHandlerWrapper, staticSectionView);
                        }
                    }
                } finally {
                    // Page events are re-enabled on every exit path, including exceptions.
                    if (oclHandlerWrapper != null) {
                        oclHandlerWrapper.setPageEventsDisabledFrom(-1);
                    }
                }
            }
        }
        // PLAIN models push the font state even inside headers and footers.
        if (MTextModelType.PLAIN.equals(modelType)) {
            mState.pushFontState();
        }
    }

    private void sendStaticSectionPageStart(OCLHandlerWrapper oclHandlerWrapper, DocumentView staticSectionView,
            boolean firstPage) {
        // On the first page no pageStarted is sent here.
        if (!firstPage) {
            // Call pageStarted initially, except for the first page
            oclHandlerWrapper.setPageEventsDisabledFrom(-1);
            if (staticSectionView.getChildCount() > 0) {
                View child = staticSectionView.getChild(0);
                if (child instanceof DocumentSectionView) {
                    DocumentSection firstSection = (DocumentSection)((DocumentSectionView)child).getElement();
                    try {
                        oclHandlerWrapper.pageStarted(firstSection);
                    } catch (ExtensionException e) {
                        throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE, e.getMessage(),
                                e.getLocalizedMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Each page break inside the static section is reported to the handler as the end of one page
     * and the start of the next.
     */
    public void sendStaticSectionPages(final OCLHandlerWrapper oclHandlerWrapper, DocumentView staticSectionView) {

        try {
            staticSectionView.visit(new GenericViewVisitor() {
                @Override
                public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException {
                    try {
                        oclHandlerWrapper.pageEnded(mState.getCurrentPosition(), false);
                        // Go up in the hierarchy to determine the DocumentSection starting the page.
                        DocumentSection pageStartSection = null;
                        FormattedView parent = element.getParent();
                        while (parent != null) {
                            // Overlayed section views are skipped, so the page is attributed to
                            // the section that actually flows onto it.
                            if (parent instanceof DocumentSectionView && !parent.isOverlayed()) {
                                pageStartSection = (DocumentSection)parent.getElement();
                                break;
                            }
                            parent = parent.getParent();
                        }
                        // With no enclosing section view, the page start is reported by position
                        // instead.
                        if (pageStartSection == null) {
                            oclHandlerWrapper.pageStarted(mState.getCurrentPosition(), false, null);
                        } else {
                            oclHandlerWrapper.pageStarted(pageStartSection);
                        }
                        mHadStaticSectionPages = true;
                    } catch (ExtensionException e) {
                        throw new ViewVisitorException(e);
                    }
                    return ViewVisitorResult.CONTINUE;
                }
            });
        } catch (ViewVisitorException e) {
            Throwable cause;
            // Unwraps the handler's exception so the original message reaches the
            // MTextFormatException.
            if (e.getCause() != null) {
                cause = e.getCause();
            } else {
                cause = e;
            }
            throw new MTextFormatException(MTextFormattingErrorType.OCL_HANDLER_FAILURE, cause.getMessage(),
                    cause.getLocalizedMessage(), cause);
        }
    }

}
