package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class DocumentContentBuilder {

    /**
     * Nesting level while a table is built. Each state pairs the section class that is the current
     * container with the class its children must have. Outside tables and inside cells, any
     * document part is allowed as a child.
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

    private AbstractDocumentBuilderState mState;

    private String mCurrentLine;

    /**
     * Open model marks. The top of the stack, read with peek, is the innermost one.
     */
    private final Stack<MarkInfo> mMarkInfos;

    /**
     * Set by the table extra start command and cleared again only at the end of the table.
     */
    private boolean mInsideTableExtra;

    private boolean mTableHeaderFooterOnFirstLastPage;

    private boolean mEditorFormat = true;

    private HeaderContentProvider mHeaderContentProvider;

    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

        @Override
        public void handleTab() {
            // A tab command opens a new paragraph, so inside a table it must be within a cell.
            checkInContentOrCell(MTextCommand.TAB, "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
            clearTabDefinitions();
            mState.setNextTextInNewParagraph(ParagraphAlign.ALIGN_NONE, KeepIndents.NONE);
        }

        /**
         * Tab stops gathered by the state so far are dropped, so each tab command starts from an
         * empty set.
         */
        private void clearTabDefinitions() {
            checkNextSectionNeeded();
            mState.paragraphStart(false);
            mState.setSpaceBefore(false);
            mState.setWordWrap(false);
            mState.clearTabStops();
        }

        @Override
        public void handleTab(TabStop[] tabStops) {
            checkInContentOrCell(MTextCommand.TAB, "Content in tables is only allowed in the scope of a cell.",
                    "TABLE_CONTENT_OUTSIDE_CELL");
            clearTabDefinitions();
            // Inside a model the paragraph is aligned on the tabs; elsewhere it falls back to left
            // alignment.
            ParagraphAlign align = mState.isInModel() ? ParagraphAlign.ALIGN_TABBED : ParagraphAlign.ALIGN_LEFT;
            Paragraph paragraph = autoStartParagraph(align, checkNeedForceNewParagraph(), KeepIndents.NONE);
            paragraph.removeAllTabStops();
            // Each stop goes to both the paragraph and the builder state. The paragraph's own
            // stops were removed just before, so stops never accumulate across commands.
            for (int i = 0; i < tabStops.length; i++) {
                paragraph.addTabStop(tabStops[i]);
                mState.addTabStop(tabStops[i]);
            }
            paragraph.setPropertyValue("TEXT_THROUGH_EMPTY_TABS", Boolean.TRUE);
        }

        @Override
        public void handleTabTyp(int tabTyp) {
            // Types 1 and 3 switch underlining through tabs on, and every other value switches it
            // off. A new paragraph, keeping all indents, is forced only when the setting actually
            // changes.
            boolean underlineThroughTabs = tabTyp == 1 || tabTyp == 3;
            if (underlineThroughTabs != mState.isUnderlineThroughTabs()) {
                mState.setUnderlineThroughTabs(underlineThroughTabs);
                mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
            }
        }

        @Override
        public void handleTextLine(String line) {
            parseTextLine(line, null);
        }

        @Override
        public void handleXOnOff(XOnOffValue xon) {
            mState.setInsideXON(xon);
        }

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return DocumentContentBuilder.this.resolveVariables(command, line);
        }

        @Override
        public EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return DocumentContentBuilder.this.preprocessResolveVariables(command, line);
        }

        @Override
        public void handleTableExtraStart() throws MTextFormatException {
            mInsideTableExtra = true;
        }

        /**
         * Returns the child index at which a new part can be inserted, or -1 when the current
         * position is not in a paragraph. The current position moves forward by the number of
         * parts the split created.
         */
        private int splitParagraphForInsertion() {
            int insertAt;
            AbstractDocumentPart part = mState.getPartAtPosition(currentPosition());
            if (part instanceof Paragraph par) {
                insertAt = part.getParent().getChildIndex(part);
                int added = par.splitParagraphForInsertion(currentPosition());
                insertAt += added;
                mState.incCurrentPosition(added);
            } else {
                insertAt = -1;
            }
            return insertAt;
        }

        /**
         * A null style name passes through as null. An unknown name throws instead of silently
         * using no style.
         */
        private ParagraphStyle checkStyle(String style, MTextCommand command) {
            if (style == null) {
                return null;
            }
            ParagraphStyle parStyle = mState.getStyle(style);
            if (parStyle == null) {
                throw new InvalidParameterValueException(command, style, -1, mCurrentLine,
                        ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
            }
            return parStyle;
        }

        @Override
        public void handleTableStart(TableBorderStyle style, int left, int before, int after,
                                     int cols, int rows, int[] columnWidths, Color backgroundColor, Color[] columnColors,
                                     String paragraphStyle, String[] columnStyles, Boolean keepWithPrevious,
                                     Boolean keepWithNext, VerticalAlignment valign, int minSpace, ElementRoleType role,
                                     String id, Boolean keep, Integer widows, Integer orphans)
        throws MTextFormatException {
            checkNextSectionNeeded();
            // Only one table level is built at a time, so a table start inside a table, row or
            // cell is rejected.
            if (mState.getTableState().getInsideTable() != TableBuildingState.NONE) {
                throw new InvalidCommandNestingException(MTextCommand.TABLE, mCurrentLine, "Inner tables are currently not supported.",
                        Localizator.getMessage("INNER_TABLES_NOT_SUPPORTED"));
            }
            mState.paragraphStart(false);
            mState.setBreakBeforeTableRow(false);
            if (paragraphStyle != null) {
                mState.clearParProperties();
            }
            if (mState.getCurrentPart() instanceof Paragraph) {
                mState.storeParParagraphProperties();
            }
            mState.getTableState().setCurrentTableRows(rows);
            mState.getTableState().setCurrentTableRowCols(-1);
            // The column count is raised to the number of given widths. If fewer widths than
            // columns are given, the remaining columns get no width here.
            if (columnWidths != null && cols < columnWidths.length) {
                cols = columnWidths.length;
            }
            
            // A pending space-before becomes whole blank lines by integer division; 30 with a line
            // spacing of 12 gives 2 lines and drops the rest. It is removed afterwards so it does
            // not apply a second time.
            Integer spaceBefore = (Integer) mState.getNewParagraphProperty("SPACE_BEFORE");
            if (spaceBefore != null) {
                insertBlankLines(spaceBefore / getLineSpacing());
                mState.removeNewParagraphProperty("SPACE_BEFORE");
            }
            
            AbstractDocumentPart.InsertTableResult insertResult = mState.insertTableEx(currentPosition(), false, mState.getCurrentFont(),
                    left, before, after, 0, cols, columnWidths);
            // Parts inserted ahead of the table, such as a split paragraph, shift the current
            // position.
            mState.incCurrentPosition(insertResult.getElementsInsertedBefore());
            Table table = insertResult.getTable();
            List<MTextFormatException> exceptions = null;
            if (table != null) {
                // Errors in column styles are collected so every column is checked and the table
                // is still set up. An unknown style leaves a null entry for its column. The errors
                // are rethrown at the end, after the state has become TABLE.
                if (columnStyles != null) {
                    ParagraphStyle[] styles = new ParagraphStyle[columnStyles.length];
                    for (int i=0; i<columnStyles.length; i++) {
                        try {
                            styles[i] = checkStyle(columnStyles[i], MTextCommand.TABLE);
                        } catch (MTextFormatException e) {
                            exceptions = addException(exceptions, e);
                        }
                    }
                    table.setColumnParagraphStyles(styles, false);
                }
                table.setBackgroundColor(backgroundColor, false);
                table.setColumnColors(columnColors, false);
                table.setBorderStyle(style, false);
                table.setParagraphStyle(checkStyle(paragraphStyle, MTextCommand.TABLE), false);
                table.setBindWithNext(keepWithNext, false);
                table.setBindWithPrevious(keepWithPrevious, false);
                table.setVAlign(valign, false);
                table.setMinimumSpace(minSpace, false);
                table.setRole(role, false);
                table.setId(id, false);
                if (orphans != null) {
                    table.setOrphans(orphans, false);
                }
                if (widows != null) {
                    table.setWidows(widows, false);
                }
                if (keep != null) {
                    table.setBindLines(keep, false);
                }
                AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
                // The outer left edge adds the inset of the enclosing section to the requested
                // left indent.
                table.setOuterLeft(left+section.getLeftInset());
                if (columnWidths != null) {
                    TableHeader header = table.getHeader();
                    for (int i=0; i<Math.min(cols, columnWidths.length); i++) {
                        header.setColumnWidth(i, columnWidths[i]);
                    }
                }
                mState.getTableState().setCurrentTableStyles(new TableStyles(table));
                table.setTableStyles(mState.getTableState().getCurrentTableStyles());

                // The paragraph right after the table gets the default style, and its bullet
                // properties are reset.
                int nextParPosition = mState.getCurrentPosition()+table.getLength();
                AbstractDocumentPart part = mState.getPartAtPosition(nextParPosition);
                if (part instanceof Paragraph p) {
                    p.setStyle(mState.getStyle("default"), false);
                    mState.resetParagraphProperties(nextParPosition, nextParPosition, AbstractDocumentBuilderState.BULLET_PROPERTIES);
                }
            }
            // Set even when no table was inserted, so the later row and end commands still match.
            mState.getTableState().setInsideTable(TableBuildingState.TABLE);
            rethrowExceptions(exceptions);
        }

        @Override
        public void handleTableEnd() throws MTextFormatException {
            checkMissingTableHeaderEnd();
            checkInTable(MTextCommand.CELL, "Command .TABLE END found outside of a table.", "TABLE_END_OUTSIDE_OF_TABLE");
            Table table = getTable(mState.getCurrentPosition());
            if (table != null) {
                // Rows still missing from the declared row count are appended. Each gets the
                // column count of the last row command, or 1 if no row set one.
                if (table.getRowCount() < mState.getTableState().getCurrentTableRows()) {
                    splitParagraphForInsertion();
                    while (table.getRowCount() < mState.getTableState().getCurrentTableRows()) {
                        TableRow row = table.addRow(mState.getCurrentFont(), false);
                        int cols = mState.getTableState().getCurrentTableRowCols()>0 ? mState.getTableState().getCurrentTableRowCols() : 1;
                        addRowCols(row, cols);
                    }
                }
                ensureEmptyCellsVisible(table);
                // A table without children is still announced to the visitor as a started section,
                // so the end notification below has a matching start.
                if (table.getChildCount() == 0) {
                    IncrementalVisitorHandler visitorHandler = table.getDocument().getVisitorHandler();
                    if (visitorHandler != null) {
                        visitorHandler.startSection(table);
                    }
                }
                List<MarkInfo> modelMarkInfo = null;
                List<Element> modelStartElements = null;
                // Moving footer rows shifts offsets. The start elements of open marks are captured
                // first, and afterwards each mark whose start is a model start mark takes that
                // mark's new document offset.
                if (mState.isInModel() && !mState.isInsideHeaderFooter() && !mMarkInfos.isEmpty()) {
                    modelMarkInfo = new ArrayList<>();
                    modelStartElements = new ArrayList<>();
                    Iterator<MarkInfo> it = mMarkInfos.iterator();
                    while (it.hasNext()) {
                        MarkInfo markInfo = it.next(); 
                        modelMarkInfo.add(markInfo);
                        int startMarkPosition = markInfo.getStartMarkPosition();
                        Element startElement = mState.getElementAt(startMarkPosition);
                        modelStartElements.add(startElement);
                    }
                }
                table.moveFooterRows();
                if (modelMarkInfo != null && modelStartElements != null) {
                    for (int i=0; i<modelMarkInfo.size(); i++) {
                        MarkInfo markInfo = modelMarkInfo.get(i);
                        Element startElement = modelStartElements.get(i);
                        if (startElement instanceof ModelStartMark) {
                            markInfo.setStartMarkPosition(((ModelStartMark)startElement).getDocumentOffset());
                        }
                    }
                }
                table.setHeaderLines(getTableHeaderFooterStack().getTableHeaderLines().toString());
                table.setFooterLines(getTableHeaderFooterStack().getTableFooterLines().toString());
                // Header and footer content is checked while command-list events are ignored, so
                // the parts this creates are not recorded as commands.
                if (mEditorFormat) {
                    CommandList commands = mState.getDocument().getCommands();
                    commands.beginIgnoreEvents();
                    mHeaderContentProvider.checkTableHeaderCreated(table);
                    mHeaderContentProvider.checkTableFooterCreated(table);
                    commands.endIgnoreEvents();
                }
                // The collected header and footer lines are cleared so the next table starts
                // without them.
                getTableHeaderFooterStack().clearLines();
            }
            mState.getTableState().setInsideTable(TableBuildingState.NONE);
            mInsideTableExtra = false;
            // Table styles collected while the rows were built are applied only now, once all rows
            // exist.
            mState.getTableState().getCurrentTableStyles().apply();
            mState.getTableState().setCurrentTableStyles(null);
            // The position steps forward until it leaves the table, so the next content goes after
            // it.
            if (table != null) {
                do {
                    mState.incCurrentPosition();
                } while (table == getTable(mState.getCurrentPosition()));
            }
            IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
            if (visitorHandler != null) {
                visitorHandler.endDocumentPart(table);
            }
            // In the top-level model, the model end is fixed using the innermost open mark.
            if (mState.isInTopLevelModel() && !mState.isInsideHeaderFooter() && !mMarkInfos.isEmpty()) {
                MarkInfo modelMarkInfo = mMarkInfos.peek();
                int startMarkPosition = modelMarkInfo.getStartMarkPosition();
                fixTableModelEnd(startMarkPosition, modelMarkInfo);
            }
            // A page break still pending from a row request is applied after the table, except
            // inside a header or footer.
            if (mState.isBreakBeforeTableRow() && !mState.isInsideHeaderFooter()) {
                handlePag(0, BreakType.PAGE_BREAK);
                mState.setBreakBeforeTableRow(false);
            }
        }
        
        /**
         * In every cell whose only child is a paragraph, that paragraph is marked as not loaded.
         * Cells with more or other children are left unchanged.
         */
        void ensureEmptyCellsVisible(Table table) {
            for (int i=0; i<table.getChildCount(); i++) {
                Element e = table.getChild(i);
                if (e instanceof TableRow row) {
                    for (int j=0; j<row.getChildCount(); j++) {
                        e = row.getChild(j);
                        if (e instanceof TableCell cell) {
                            if (cell.getChildCount() == 1 && cell.getChild(0) instanceof Paragraph) {
                                ((Paragraph)cell.getChild(0)).setLoaded(false);
                            }
                        }
                    }
                }
            }
        }

        public void checkMissingTableHeaderEnd() throws MTextFormatException {
            if (getTableHeaderFooterStack().isInsideTableHeader()) {
                throw new InvalidCommandNestingException(MTextCommand.TABLEHEADER, mCurrentLine, ".TABLEHEADER END is missing.", 
                        Localizator.getMessage("TABLEHEADER_END_MISSING"));
            }
        }

        @Override
        public void handleTableRowStart(TableBorderStyle style, int cols, Color backgroundColor, String parStyle,
                                        Boolean keepWithPrevious, Boolean keepWithNext, VerticalAlignment valign,
                                        ElementRoleType role, String id)
        throws MTextFormatException {
            checkInTable(MTextCommand.ROW, ".ROW is only allowed inside tables.", "ROW_OUTSIDE_OF_TABLE");
            mState.getTableState().setInsideTable(TableBuildingState.ROW);
            int currentPosition = mState.getCurrentPosition();
            Table table = getTable(currentPosition);
            if (parStyle != null) {
                mState.clearParProperties();
            }

            // The table paragraph at the position is split so that the row can be inserted at a
            // child index of the table.
            Document.SplitParagraphResult splitResult = table.getDocument().splitTableParagraphForInsertion(
                    currentPosition, TableRow.class, Table.class);
            int partIndex = splitResult.getInsertAt();
            TableRow row = table.addRow(partIndex, mState.getCurrentFont(), false);
            // A pending page break is used up by the first row started after it was requested.
            if (mState.isBreakBeforeTableRow()) {
                row.setBreakBefore(BreakType.PAGE_BREAK, false);
                mState.setBreakBeforeTableRow(false);
            }
            row.setInHeader(getTableHeaderFooterStack().isInsideTableHeader());
            row.setInFooter(getTableHeaderFooterStack().isInsideTableFooter());
            row.setOnFirstLastPage(mTableHeaderFooterOnFirstLastPage);
            row.setBindWithPrevious(keepWithPrevious);
            row.setBindWithNext(keepWithNext);
            row.setRole(role);
            row.setHeaderFooterDefinition(getTableHeaderFooterStack().isProcessingTableHeaderFooterDefinition());
            row.setId(id);
            // Later cell commands build inside this row.
            mState.setCurrentPosition(row.getStartOffset());
            // A column count of -1 means the row takes the table's column count.
            mState.getTableState().setCurrentTableRowCols(cols>-1 ? cols : table.getColumnCount());
            mState.getTableState().getCurrentTableStyles().addRowStyle(row, style);
            row.setBackgroundColor(backgroundColor, false);
            row.setBorderStyle(style);
            row.setParagraphStyleValue(checkStyle(parStyle, MTextCommand.ROW));
            row.setVAlign(valign, false);
            row.setModelAligned(mState.isInModel());
            
            table.checkFooterRow(row);
        }

        @Override
        public void handleTableRowEnd() throws MTextFormatException {
            handleTableRowEnd(true);
        }
        
        /**
         * Callers pass false to skip the model end fix-up.
         */
        public void handleTableRowEnd(boolean fixModelEnd) throws MTextFormatException {
            // The position is captured before an open cell is closed, so the model end fix-up uses
            // the position where the row end command was met.
            int currentPosition = mState.getCurrentPosition();
            // An open cell is closed first, so that a row end also reaches ROW from inside a cell.
            autocloseCell(false);
            if (mState.getTableState().getInsideTable() != TableBuildingState.ROW) {
                throw new InvalidCommandNestingException(MTextCommand.ROW, mCurrentLine, "Command .ROW END not expected here.", 
                        Localizator.getMessage("ROW_END_OUTSIDE_OF_TABLE"));
            }
            mState.getTableState().setInsideTable(TableBuildingState.TABLE);
            TableRow row = getTableRow(mState.getCurrentPosition());
            if (row != null) {
                // The row is padded to the column count its row command declared.
                addRowCols(row, mState.getTableState().getCurrentTableRowCols());
                // The position steps forward until it leaves the row, so the next row goes after
                // it.
                do {
                    mState.incCurrentPosition();
                } while (row == getTableRow(mState.getCurrentPosition()));
                IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
                if (visitorHandler != null) {
                    visitorHandler.endSection(row);
                }
            }
            if (fixModelEnd) {
                fixModelEndTable(currentPosition, TableBuildingState.TABLE);
            }
        }

    }

}
