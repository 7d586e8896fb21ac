package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import java.util.HashMap;

// This file holds one part of the DocumentContentBuilder class: the inner command handler that
// turns parsed MText commands (abs, box, column, centering, dialog fields and similar) into
// paragraph, section and document changes. The members below are declared in the rest of the class.
//   private Paragraph checkInParagraph()
//   private void checkNextSectionNeeded()
//   public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew, KeepIndents keepMargins)
//   public Paragraph autoStartParagraph(ParagraphAlign align, boolean forceNew, KeepIndents keepMargins, int forceLeftIndent, int forceRightIndent)
//   private DocumentSection startMultipleColumns(int[] columnStarts)
//   private int getLineSpacing()
//   void insertBlankLines(int blanklines)
//   protected int currentPosition()
//   AbstractDocumentBuilderState getState()
//   boolean isInsideHeaderFooter()
//   public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String line) throws MTextFormatException
//   private void checkInContentOrCell(MTextCommand command, String message, String messageID) throws MTextFormatException
//   public boolean isInsideNoteDefinition()
public class DocumentContentBuilder {

    private AbstractDocumentBuilderState mState;
    private boolean mEditorFormat = true;
    private ConditionInfoProvider mConditionInfoProvider;


    /**
     * Command handler filling the document, based on {@link AbstractMTextDocumentSyntaxHandler}
     * and implementing interface {@link MTextDocumentSyntaxHandler}.
     */
    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

        @Override
        public void handleAbs(int lineCount, int widows) {
            HashMap<String, Object> prop = new HashMap<>();
            autoStartParagraph(mState.getNextTextAlign(), false, KeepIndents.ALL);
            Paragraph p = mState.getCurrentParagraph();
            // Minimum space is the line count times the current line spacing, for example 3 lines
            // at 240 gives 720.
            prop.put("MINIMUM_SPACE", lineCount * getLineSpacing());
            // Binding to the previous paragraph is set only for a positive widow count, and zero
            // leaves it unset.
            if (widows > 0) {
                prop.put("BIND_WITH_PREVIOUS", Boolean.TRUE);
                prop.put("PREV_WIDOWS", widows);
            }
            HashMap<String, String> fromModel = null;
            // fromModel is filled only inside a model and lists which keys came from it. Outside a
            // model it stays null.
            if (mState.isInModel()) {
                fromModel = new HashMap<>();
                fromModel.put("MINIMUM_SPACE", "MINIMUM_SPACE");
                if (widows > 0) {
                    fromModel.put("BIND_WITH_PREVIOUS", "BIND_WITH_PREVIOUS");
                    fromModel.put("PREV_WIDOWS", "PREV_WIDOWS");
                }
            }
            p.setParagraphProperties(p.getStartOffset(), p.getEndOffset(), prop, fromModel, false);
        }

        @Override
        public void handleAbsOnOff(boolean on) {
            mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
        }

        @Override
        public void handleAbsRange(boolean on, int widows) {
            if (on) {
                HashMap<String, Object> prop = new HashMap<>();
                autoStartParagraph(mState.getNextTextAlign(), false, KeepIndents.ALL);
                Paragraph p = mState.getCurrentParagraph();
                prop.put("BIND_LINES", Boolean.TRUE);
                prop.put("BIND_WITH_NEXT", Boolean.TRUE);
                if (widows > 0) {
                    prop.put("BIND_WITH_PREVIOUS", Boolean.TRUE);
                    prop.put("PREV_WIDOWS", widows);
                }
                HashMap<String, String> fromModel = null;
                if (mState.isInModel()) {
                    fromModel = new HashMap<>();
                    fromModel.put("BIND_LINES", "BIND_LINES");
                    fromModel.put("BIND_WITH_NEXT", "BIND_WITH_NEXT");
                    if (widows > 0) {
                        fromModel.put("BIND_WITH_PREVIOUS", "BIND_WITH_PREVIOUS");
                        fromModel.put("PREV_WIDOWS", "PREV_WIDOWS");
                    }
                }
                p.setParagraphProperties(p.getStartOffset(), p.getEndOffset(), prop, fromModel, false);
                // Setting these as new-paragraph properties makes following paragraphs inherit the
                // binding until the range is switched off.
                mState.setNewParagraphProperty("BIND_LINES", Boolean.TRUE);
                mState.setNewParagraphProperty("BIND_WITH_NEXT", Boolean.TRUE);
            } else {
                Paragraph p = mState.getCurrentParagraph();
                // Closing the range clears binding on the current paragraph and drops the
                // inherited properties. Following text then starts a new paragraph.
                p.setPropertySetFromModel("BIND_WITH_NEXT", mState.isInModel());
                p.resetBindWithNext();
                mState.setNewParagraphProperty("BIND_LINES", null);
                mState.setNewParagraphProperty("BIND_WITH_NEXT", null);
                mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
            }
        }

        @Override
        public void handleAstractSet(MTextCommand command, VariableName varTarget, String expression) {
            if (isSetAllowed(varTarget)) {
                checkInParagraph();
                // Variables are resolved ahead of time only for SET, and only outside editor
                // format or inside a model. This is skipped while a model is being resolved and
                // inside note definitions.
                if (command.equals(MTextCommand.SET)
                     && (!mEditorFormat || mState.isInModel())
                     && !getState().isResolvingModel()
                     && !isInsideNoteDefinition()) {
                    EditSet.ResolveResult inf = mState.preprocessResolveVariables(expression, mState.getCurrentPosition(), false);
                    expression = inf.getResolvedLine();
                    ((DocumentBuilderState) mState).getDocument().getCommandFactory().setNextSetCommandEvaluated(inf.getUnresolvedVariables() == null);
                }
                mState.insertArithmeticCommand(command, varTarget, expression, null);
            }
        }

        @Override
        public void handleAssign(VariableName varTarget, Expression expression) throws MTextFormatException {
            if (isSetAllowed(varTarget)) {
                checkInParagraph();
                mState.insertArithmeticCommand(MTextCommand.ASSIGN, varTarget, expression);
            }
        }

        private boolean isSetAllowed(VariableName varTarget) {
            String name = varTarget.getName();
            // Names without the system-variable prefix are always allowed. Prefixed ones are
            // allowed only in temporary commands or for *MT-SELECTED-PRINTER, compared
            // case-insensitively. Otherwise the command is dropped without an error.
            if (!KernelConstants.isSystemVariablePrefix(name)) {
                return true;
            }
            if (getState().isInTemporaryCommands()) {
                return true;
            }
            if (name.equalsIgnoreCase("*MT-SELECTED-PRINTER")) {
                return true;
            }
            return false;
        }

        @Override
        public void handleSplit(VariableName targetVariable, String separator, String varSource) {
            checkInParagraph();
            mState.insertArithmeticCommand(MTextCommand.SPLIT, targetVariable, separator, varSource);
        }

        // Common handling of .box commands having no visible effect
        private void handleIgnoredBox(String info) {
            checkInParagraph();
            // Inside a model nothing is inserted. Otherwise the position advances by the length
            // the box command occupies.
            if (!mState.isInModel()) {
                mState.incCurrentPosition(mState.insertBoxCommand(currentPosition(), currentFont0(), null, null, info));
            }
        }

        @Override
        public void handleBoxAuto(boolean auto) {
            handleIgnoredBox(auto ? "AUTO" : "NOAUTO");
        }

        @Override
        public void handleBoxBot() {
            handleIgnoredBox("BOT");
        }

        private FontData currentFont0() {
            // Font for .box: the defined font 0, falling back to the current font.
            FontData font = mState.getDefinedFont(0);
            if (font == null) {
                font = mState.getCurrentFont();
            }
            return font;
        }

        @Override
        public void handleArc(String description) throws MTextFormatException {
            // Check for new section:
            DocumentSection currentSection = mState.getCurrentSection();
            String currentDescription = currentSection.getDescription();
            // A section break is inserted only when an existing, different description is replaced
            // in a section with visible content. A null description or an empty section is reused
            // as it is.
            if (currentDescription != null && !currentDescription.equals(description)
              && currentSection.hasVisibleContent()) {
                currentSection = mState.insertSectionBreak();
            }
            currentSection.setDescription(description);
        }

        @Override
        public void handleBoxChr(char ch1, char ch2) {
            // applies e.g. to .box chr
            StringBuffer cb = new StringBuffer("CHR ");
            cb.append(ch1);
            // A zero second character means none was given, so the result is e.g. "CHR a" or "CHR
            // a b".
            if (ch2 != 0) {
                cb.append(' ');
                cb.append(ch2);
            }
            handleIgnoredBox(cb.toString());
        }

        @Override
        public void handleBoxEnd() {
            checkInContentOrCell(MTextCommand.BOX, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            Paragraph p = checkInParagraph();
            // box end out of scope
            if (mState.getCurrentSection().getBoxStart() == null) {
                CommandBox cb = new CommandBox(p, this.currentFont0(), CommandBox.BOX_END, null, "END");
                p.setBoxEnd(cb);
                if (mState.isInModel()) {
                    p.setPropertySetFromModel("BOX_END", true);
                }
            }
            // Following text starts in a new paragraph that keeps only the basic indents.
            mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
        }

        @Override
        public void handleBoxLine(String attr) {
            checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            Integer spaceBefore = (Integer) mState.getNewParagraphProperty("SPACE_BEFORE");
            // A pending space-before is turned into whole blank lines and removed so it is not
            // applied twice. The division truncates: 720 at spacing 240 gives 3 lines, 700 gives
            // 2.
            if (spaceBefore != null) {
                insertBlankLines(spaceBefore / getLineSpacing());
                mState.removeNewParagraphProperty("SPACE_BEFORE");
            }
            Paragraph p = checkInParagraph();
            FontData fd = mState.getDefinedFont(0);
            if (fd == null) {
                fd = mState.getCurrentFont();
            }
            ParagraphAlign align;
            KeepIndents indentMode;
            // An empty attribute keeps the next alignment and basic indents. Any attribute
            // switches off alignment, indents and word wrap.
            if (attr.length() == 0) {
                align = mState.getNextTextAlign();
                indentMode = KeepIndents.BASIC;
            } else {
                align = ParagraphAlign.ALIGN_NONE;
                mState.setWordWrap(false);
                indentMode = KeepIndents.NONE;
            }
            // A paragraph that already holds a box start gets a new one, so each paragraph carries
            // at most one box start.
            boolean startNew = p.getBoxStart() != null || mState.isNextTextInNewParagraph();
            p = autoStartParagraph(align, startNew, indentMode);
            CommandBox cb = new CommandBox(p, fd, CommandBox.BOX_LINE, null, attr);
            p.setBoxStart(cb);
            if (mState.isInModel()) {
                p.setPropertySetFromModel("BOX_START", true);
            }
        }

        @Override
        public void handleBoxTop() {
            handleIgnoredBox("TOP");
        }

        @Override
        public void handleCen(int pos) {
            checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            mState.paragraphStart(false);
            int center;
            if (pos > 0) {
                center = pos;
            } else {
                center = mState.getCenteredMiddle();
            }
            int halfWidth = mState.getCenteredWidth() / 2;
            if (halfWidth > center - 1) {
                halfWidth = center - 1;
            }
            int left = center - halfWidth;
            int right = center + halfWidth;
            // Convert to twips:
            int indentLeft = Constants.mtextToTwipsX(left, true);
            AbstractDocumentSection section = mState.getCurrentSection();
            int column = mState.getCurrentColumn();
            int sectionWidth;
            // A current column of -1 means no column, so the right indent is measured against the
            // whole inner width instead of that column's width.
            if (column > -1) {
                sectionWidth = section.getInnerColumnWidth(column);
            } else {
                sectionWidth = section.getInnerWidth();
            }
            // The right indent is the distance from the right edge to the section (or column)
            // width, both in twips.
            int indentRight = sectionWidth - Constants.mtextToTwipsX(right, false);
            Paragraph p = autoStartParagraph(ParagraphAlign.ALIGN_CENTER, false, KeepIndents.NONE, indentLeft, indentRight);
            mState.setWordWrap(false);
            // Remove tab stops inherited from previous paragraph:
            p.removeAllTabStops();
            mState.setStandardMTextIndents(p, left, right, 0);
        }

        @Override
        public void handleCenEnd() {
            checkInContentOrCell(MTextCommand.CEN, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            checkNextSectionNeeded();
            // Following text starts a new paragraph with no alignment and no indents, leaving the
            // centered indents behind.
            mState.setNextTextInNewParagraph(ParagraphAlign.ALIGN_NONE, KeepIndents.NONE);
        }

        @Override
        public void handleClm(int[] columnWidths) {
            checkInContentOrCell(MTextCommand.CLM, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            startMultipleColumns(columnWidths);
        }

        @Override
        public void handleCol(boolean fixed, int[] columnWidths) {
            checkInContentOrCell(MTextCommand.COL, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection newSection = startMultipleColumns(columnWidths);
            // startMultipleColumns may return null, and then the fixed flag is not applied.
            if (newSection != null) {
                newSection.setManualColumnBreak(fixed);
            }
        }

        @Override
        public void handleCol2(int newColStart) throws MTextFormatException {
            checkInContentOrCell(MTextCommand.COL, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection section = mState.getCurrentSection();
            // .COL 2 needs exactly two columns and must be issued in the first one. The reported
            // column is 1-based.
            if (section.getColumnCount() != 2) {
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_NOT_IN_MULTICOLS, "Command .COL 2 found outside of two column formatting", Localizator.getMessage("ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS"));
            } else if (mState.getCurrentColumn() != 0) {
                String curCol = String.valueOf(mState.getCurrentColumn() + 1);
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_IN_LAST_COLUMN, "Command .COL 2 found, but we are currently not in the first column. Current column is " + curCol,
                  Localizator.formatMessage("ERROR_COLUMN_BREAK_IN_LAST_COLUMN", new String[]{curCol, "2"}));
            }
            int oldWidth1 = section.getInnerColumnWidth(0);
            // The new first column ends at newColStart, measured from the column's left edge plus
            // the left inset. The second column takes the rest of the physical page width.
            int newWidth1 = newColStart - section.getInnerColumnLeft(0) + section.getLeftInset();
            section.setManualColumnBreak(true);
            mState.insertColumnBreak();
            section.setInnerColumnWidth(0, newWidth1);
            section.setInnerColumnWidth(1, section.getPhysicalPageWidth() - newWidth1 - section.getLeftInset());
            // Adjust the right indent of all existing paragraphs of the section
            int adjustValue = newWidth1 - oldWidth1;
            int cnt = section.getChildCount();
            for (int i = 0; i < cnt; i++) {
                Element e = section.getChild(i);
                if (e instanceof Paragraph) {
                    Paragraph p = (Paragraph) e;
                    p.adjustRightIndent(adjustValue);
                }
            }
            // Start a new paragraph without word wrap.
            autoStartParagraph(ParagraphAlign.ALIGN_NONE, false, KeepIndents.NONE);
            mState.setWordWrap(false);
        }

        @Override
        public void handleClmBreak() throws MTextFormatException {
            checkInContentOrCell(MTextCommand.CLM, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
            DocumentSection section = mState.getCurrentSection();
            // A plain column break only needs two or more columns. It does not check which column
            // is current.
            if (section.getColumnCount() < 2) {
                throw new MTextFormatException(MTextFormattingErrorType.COLUMN_BREAK_NOT_IN_MULTICOLS, "Column break found outside of multiple column formatting", Localizator.getMessage("ERROR_COLUMN_BREAK_NOT_IN_MULTICOLS"));
            }
            mState.insertColumnBreak();
        }

        @Override
        public void handleCop(int copies) {
            mState.setDocumentProperty(DocumentProperty.COPIES, copies, mState.isInModel());
        }

        @Override
        public void handleDbl(int arg) {
            mState.setCurrentLineSpacing(arg);
            // Adjust default font
            FontData fd = mState.getDefinedFont(0);
            if (fd == null) {
                fd = mState.getCurrentFont();
            }
            // Line spacing changes by redefining font 0. The current font is refreshed only when
            // font 0 is the one in use.
            fd = fd.getModifiedLineSpacing(arg);
            mState.setDefinedFont(0, fd);
            if (mState.getCurrentFontNr() == 0) {
                mState.setCurrentFont(0, mState.getDefinedFont(0));
            }
            // Inside a model the changed font 0 is also recorded as a font command.
            if (mState.isInModel()) {
                mState.insertFontCommand(0, false);
            }
            mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
        }

        @Override
        public void handleDec(String varname) {
            mState.insertArithmeticCommand(MTextCommand.DEC, null, varname, null);
        }

        @Override
        public void handleDescription(String description) {
            if (!mState.isInModel() && !mState.isInsideHeaderFooter() && !mState.isResolvingModel()) {
                // Only the first description outside models, headers/footers and model resolution
                // becomes the document description. Later ones are kept as DSC commands.
                if (mState.isFirstDsc()) {
                    mState.setDocumentDescription(description);
                    mState.setFirstDsc(false);
                } else {
                    checkInParagraph();
                    mState.insertArithmeticCommand(MTextCommand.DSC, null, description, null);
                }
            }
        }

        @Override
        public void handlePlainText(boolean beginNotEnd) {
            // Plain-text markers are written only in editor format. The condition expression is
            // null when there is no provider.
            if (mEditorFormat) {
                String expression = null;
                if (mConditionInfoProvider != null) {
                    expression = mConditionInfoProvider.getCurrentConditionInfo();
                }
                mState.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, beginNotEnd ? "START" : "END", expression);
            }
        }

        private void hasModelDialog() {
            // Marks the enclosing model as having dialog controls, but only in editor format, at
            // top level, and when the element at the model offset is its start mark.
            if (mEditorFormat && mState.isInTopLevelModel()) {
                int ofs = mState.getCurrentModelOffset();
                Element e = mState.getElementAt(ofs);
                if (e instanceof ModelStartMark) {
                    ModelStartMark model = (ModelStartMark) e;
                    model.setModelHasControls(true);
                }
            }
        }

        // CHECKSTYLE OFF: ParameterNumber
        @Override
        public void handleImgCombobox(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width,
                             int dropdownLines, String dropdownItems, boolean noEdit, boolean noUpDown, int scrollLines,
                             String selectChar, VariableName varOneBased, VariableName varSelectedText, String helpConstant) throws MTextFormatException {
            // Dialog field arguments are not used here. The call only records that the model has
            // controls.
            hasModelDialog();
        }

        @Override
        public void handleImgEdit(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr,
                                  DialogUnitValue length, String format, int height, String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgDate(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr,
                                  DialogUnitValue length, String format, String language, String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgLabel(DialogUnitValue lin, DialogUnitValue col, String abbrev, int width, String textStream, int height,
                          int length, String format, VariableName label)  throws MTextFormatException{
            hasModelDialog();
        }

        @Override
        public void handleImgRadioButton(String targetVariableAndValue) throws MTextFormatException {
            hasModelDialog();
        }

        @Override
        public void handleImgListbox(VariableName varTarget, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue height, DialogUnitValue length,
                                   String text, boolean noScroll, String selectChar, VariableName varOneBased, VariableName varSelectedText,
                                   String helpConstant) throws MTextFormatException {
            hasModelDialog();
        }
        // CHECKSTYLE ON: ParameterNumber
    }
}
