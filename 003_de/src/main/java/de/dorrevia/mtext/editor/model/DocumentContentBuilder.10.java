package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DocumentContentBuilder
{
    /** If strict mode is activated, {@link InvalidCommandNestingException} instead of a message is thrown if an invalid content in a table is detected */
    public static boolean STRICT_TABLE_MODE = false;

    /**
     * Each state pairs the section class of the table part being built with the class its children
     * must have. The states nest as NONE, TABLE, ROW, CELL.
     */
    enum TableBuildingState
    {
        NONE(DocumentSection.class, AbstractDocumentPart.class),
        TABLE(Table.class, TableRow.class),
        ROW(TableRow.class, TableCell.class),
        CELL(TableCell.class, AbstractDocumentPart.class);

        private final Class<? extends AbstractDocumentSection> mTablePartClass;
        private final Class<? extends AbstractDocumentPart> mChildPartClass;

        TableBuildingState(Class<? extends AbstractDocumentSection> tablePartClass, Class<? extends AbstractDocumentPart> childPartClass)
        {
            this.mTablePartClass = tablePartClass;
            this.mChildPartClass = childPartClass;
        }

        public Class<? extends AbstractDocumentSection> getTablePartClass()
        {
            return mTablePartClass;
        }

        public Class<? extends AbstractDocumentPart> getChildPartClass()
        {
            return mChildPartClass;
        }
    }

    private AbstractDocumentBuilderState mState;

    private MTextDocumentReaderConfiguration mConfiguration;
    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler
    {
        /** add empty cells until the row has the given number of columns, using the font of the last cell */
        private void addRowCols(TableRow row, int cols)
        {
            if( cols > 0 )
            {
                int cellCount = row.getCellCount();
                if( cellCount < cols )
                {
                    FontData font = row.getElementFont();
                    if( cellCount > 0 )
                        font = row.getCell(cellCount-1).getElementFont();
                    splitParagraphForInsertion();
                    while( row.getCellCount() < cols )
                    {
                        TableCell cell = row.addCell(TableBorderStyle.SIMPLE_BORDERS, font, false);
                        addParagraph(cell, 0, font);
                    }
                }
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleTableCellStart(TableBorderStyle, int, Border, Border, Border, Border, Color, String, VerticalAlignment, Integer, ElementRoleType, String) */
        @Override
        public void handleTableCellStart(TableBorderStyle style, int outerWidth, Border leftBorder, Border topBorder, Border rightBorder, Border bottomBorder,
                Color background, String paragraphStyle, VerticalAlignment vAlign, Integer columnSpan, ElementRoleType role, String id)
                throws MTextFormatException
        {
            // The order matters. Closing an open cell leaves the state at ROW, so no new row is
            // opened. Only from TABLE is a row started implicitly. Any other state is rejected.
            if( mState.getTableState().getInsideTable() == TableBuildingState.CELL )
                autocloseCell(true);
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE )
                handleTableRowStart(style, -1, null, null, null, null, vAlign, null, null);
            if( mState.getTableState().getInsideTable() != TableBuildingState.ROW )
                throw new InvalidCommandNestingException(MTextCommand.CELL, mCurrentLine, ".CELL is only allowed inside tables.", Localizator.getMessage("CELL_OUTSIDE_OF_TABLE"));

            mState.getTableState().setInsideTable(TableBuildingState.CELL);
            mState.paragraphStart(false);
            TableRow row = getTableRow(mState.getCurrentPosition());
            Table table = row.getTable();
            // Any table, column or cell paragraph style clears the local paragraph properties, so
            // the style is not overridden.
            if( table.getParagraphStyle() != null || paragraphStyle != null || (table.getColumnParagraphStyles() != null
                    && table.getColumnParagraphStyles().length > 0) )
                mState.clearParProperties();
            FontData font = mState.getCurrentFont();
            TableCellBorders borders = TableBorderStyle.SIMPLE_BORDERS;
            // Borders carry over from the previous cell in the row. The first cell gets simple
            // borders.
            if( row.getCellCount() > 0 )
                borders = row.getCell(row.getCellCount()-1).getBorders();
            // A span of n inserts n-1 placeholder cells before the real cell. Only the first
            // placeholder records the span, and each is marked with outer width Integer.MIN_VALUE.
            // A span of 1 or less adds no placeholder.
            if( columnSpan != null )
            {
                int cellIdx = row.getCellCount();
                for( int i=1; i<columnSpan.intValue(); i++ )
                {
                    TableCell cell = row.addCell(splitParagraphForInsertion(),borders, font, false);
                    mState.setCurrentPosition(cell.getStartOffset());
                    cell.setOuterWidth(Integer.MIN_VALUE);
                    if( i == 1 )
                        cell.setColumnSpan(columnSpan);
                }
                // An outer width of 0 is derived by summing the header widths of the spanned
                // columns, starting at the column index taken before the placeholders were added.
                // Columns beyond the header's count add nothing. Example: index 1, span 2, widths
                // 100/200/300 gives 500.
                if( outerWidth == 0 )
                {
                    TableHeader header = table.getHeader();
                    int columnCount = header.getColumnCount();
                    for( int i=0; i<columnSpan.intValue(); i++ )
                        if( i+cellIdx < columnCount )
                            outerWidth += header.getColumnWidth(i+cellIdx);
                }
            }
            TableCell cell = row.addCell(splitParagraphForInsertion(), borders, font, false);
            mState.setCurrentPosition(cell.getStartOffset());
            addParagraph(cell, 0, font);
            cell.setBackgroundColor(background, false);
            cell.setParagraphStyleValue(checkStyle(paragraphStyle, MTextCommand.CELL));
            cell.setOuterWidth(outerWidth);
            cell.setVAlign(vAlign, false);
            cell.setRole(role);
            cell.setId(id);
            mState.getTableState().getCurrentTableStyles().addCellStyleBorders(cell, style, leftBorder, topBorder, rightBorder, bottomBorder);
       }

        @Override
        public void handleTableCellEnd() throws MTextFormatException
        {
            handleTableCellEnd(true);
        }
        /**
         * With fixModelEnd false, the closing skips fixModelEndTable.
         */
        private void handleTableCellEnd(boolean fixModelEnd) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() != TableBuildingState.CELL )
                throw new InvalidCommandNestingException(MTextCommand.CELL, mCurrentLine, "Command .CELL END found outside of table cell.", Localizator.getMessage("CELL_END_OUTSIDE_OF_TABLE"));

            mState.getTableState().setInsideTable(TableBuildingState.ROW);
            // lokale properties zurücksetzen
            Integer space = (Integer)mState.getNewParagraphProperty("SPACE_BEFORE");
            if( space != null && space.intValue() > 0 )
            {
                // Integer division drops the remainder. Example: 250 / 100 gives 2 blank lines.
                int blankLines = space.intValue() / getLineSpacing();
                if( blankLines > 0 )
                    insertBlankLines(blankLines);
            }
            // SPACE_BEFORE is removed even if no lines were inserted, so it does not carry into
            // the next cell.
            mState.removeNewParagraphProperty("SPACE_BEFORE");
            mState.resetNextTextInNewParagraph();

            // The position is taken before advancing, because fixModelEndTable needs the offset
            // inside the closed cell.
            int currentPosition = currentPosition();
            TableCell cell = getTableCell(mState.getCurrentPosition());
            if( cell != null )
            {
                // This advances past every offset still owned by the closed cell, so later content
                // lands after it. The loop steps at least once.
                do
                {
                    mState.incCurrentPosition();
                }
                while( cell == getTableCell(mState.getCurrentPosition()) );

                IncrementalVisitorHandler visitorHandler = mState.getVisitorHandler();
                if( visitorHandler != null )
                    visitorHandler.endSection(cell);
            }
            if( fixModelEnd )
                fixModelEndTable(currentPosition, TableBuildingState.ROW);
        }

        /** @see MTextDocumentSyntaxHandler#handleTableExtraEnd() */
        @Override
        public void handleTableExtraEnd()
        {
            mInsideTableExtra = false;            
        }
        
        /** @see MTextDocumentSyntaxHandler#handleTableHeaderFooterStart(boolean, boolean) */
        @Override
        public void handleTableHeaderFooterStart(boolean isHeader, boolean onFirstLastPage) throws MTextFormatException
        {
            checkInTable(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, ".TABLEHEADER/.TABLEFOOTER is only allowed inside tables.", "TABLEHEADER_OUTSIDE_OF_TABLE");
            if((isHeader && getTableHeaderFooterStack().isInsideTableHeader()) || (!isHeader && getTableHeaderFooterStack().isInsideTableFooter()))
                throw new InvalidCommandNestingException(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, mCurrentLine, "Nested .TABLEHEADER/.TABLEFOOTER is not allowed.", Localizator.getMessage("INNER_TABLEHEADERS_NOT_SUPPORTED"));

            if( isHeader )
                getTableHeaderFooterStack().setInsideTableHeader(true);
            else
                getTableHeaderFooterStack().setInsideTableFooter(true);
            mTableHeaderFooterOnFirstLastPage = onFirstLastPage;
        }

        @Override
        public void handleTableHeaderFooterEnd(boolean isHeader) throws MTextFormatException
        {
            // The end must match an open header or footer of the same kind and must occur directly
            // in table state.
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE && (getTableHeaderFooterStack().isInsideTableHeader() || !isHeader) && (getTableHeaderFooterStack().isInsideTableFooter() || isHeader) )
            {
                // The header's variables are checked first. A read failure here is ignored, so
                // processing still goes on.
                Set<String> checkedModels = new HashSet<String>();
                try
                {
                    checkHeaderContentVariables(checkedModels, new DocumentContent(".TABLEHEADER", new StringReader(getTableHeaderFooterStack().getCurrentLines())), true);
                }
                catch( IOException e )
                {
                    // do nothing
                }
                // Both flags mark the time the stored lines are being processed. The finally block
                // resets them even if processing throws.
                setProcessingTableHeaderFooter(true);
                getTableHeaderFooterStack().setProcessingTableHeaderFooterDefinition(true);
                try
                {
                    DocumentContent content;
                    try
                    {
                        content = new DocumentContent(getTableHeaderFooterStack().getResourceName(),
                                new StringReader(getTableHeaderFooterStack().getCurrentLines().toString()), 65000);
                        // The start line is passed on so that line numbers in the processed lines
                        // refer to the enclosing source.
                        content.setParentContentStartingLineNr( getTableHeaderFooterStack().getStartSourceLine() );
                    }
                    catch (IOException e)
                    {
                        throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
                    }
                    mHeaderContentProvider.processHeaderContent(content);
                }
                catch (IOException e)
                {
                    throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
                }
                finally
                {
                    setProcessingTableHeaderFooter(false);
                    getTableHeaderFooterStack().setProcessingTableHeaderFooterDefinition(false);
                }
                // The lines are stored only after processing succeeded. The row that was left open
                // is then closed.
                getTableHeaderFooterStack().storeCurrentLines(isHeader);
                autocloseRow();
                Table table = getTable(mState.getCurrentPosition());
                if( table != null )
                    table.setPropertyValue(isHeader ? "HEADER_ON_FIRST_PAGE" : "FOOTER_ON_LAST_PAGE", mTableHeaderFooterOnFirstLastPage, false);
                if( isHeader )
                    getTableHeaderFooterStack().setInsideTableHeader(false);
                else
                    getTableHeaderFooterStack().setInsideTableFooter(false);
            }
            else throw new InvalidCommandNestingException(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER, mCurrentLine, ".TABLEHEADER END/.TABLEFOOTER END is only allowed inside table header/footer.", Localizator.getMessage("TABLEHEADER_END_OUTSIDE_OF_TABLEHEADER"));
        }

        /** Close the current cell if it was left open. */
        private void autocloseCell(boolean fixModelEnd) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() == TableBuildingState.CELL )
                handleTableCellEnd(fixModelEnd);
        }
        /** Close the current row if a row or cell is still open. */
        private void autocloseRow() throws MTextFormatException
        {
            TableBuildingState insideTable = mState.getTableState().getInsideTable();
            if( insideTable == TableBuildingState.ROW || insideTable == TableBuildingState.CELL )
                handleTableRowEnd();
        }
        /** Close an open row and only allow the command directly inside a table. */
        private void checkInTable(MTextCommand command, String message, String messageID) throws MTextFormatException
        {
            // An open row or cell is closed first, so the command is accepted after row content as
            // well.
            autocloseRow();
            if( mState.getTableState().getInsideTable() != TableBuildingState.TABLE )
            {
                throw new InvalidCommandNestingException(command, mCurrentLine, message, Localizator.getMessage(messageID));
            }
        }
        /**
         * Content directly in a table or row is allowed only inside a cell. In strict mode it
         * throws; otherwise it is only logged at level 3.
         */
        private void checkInContentOrCell(MTextCommand command, String message, String messageID) throws MTextFormatException
        {
            if( mState.getTableState().getInsideTable() == TableBuildingState.TABLE || mState.getTableState().getInsideTable() == TableBuildingState.ROW )
            {
                if (STRICT_TABLE_MODE)
                    throw new InvalidCommandNestingException(command, message, Localizator.getMessage(messageID), mCurrentLine);
                else
                    Debug.message(message + " (" + mCurrentLine + ")", 3);
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleErr(String) */
        @Override
        public void handleErr(String errorModel) throws MTextFormatException
        {
            mState.setErrorModel(errorModel);
        }

        /** @see MTextDocumentSyntaxHandler#getDestinationFontNameAliases() */
        @Override
        public Map<String, String> getDestinationFontNameAliases()
        {
            return mConfiguration.getDestinationFontNameAliases();
        }

        /** @see MTextDocumentSyntaxHandler#handleSection(PropertyValues) */
        @Override
        public void handleSection(PropertyValues props)
        {
            checkInContentOrCell(MTextCommand.SECTION, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");

            DocumentSection section = mState.getCurrentSection();
            boolean hasVisibleContent = section.hasVisibleContent() || section.hasVisibleAttachment();
            boolean insertBreak = false;
            // A forced break is needed if either side demands PAGE_BREAK_FORCED, or if a page
            // header or footer is redefined while one is already set.
            boolean needInsertBreak = BreakType.PAGE_BREAK_FORCED.equals(section.getBreakAfter()) || BreakType.PAGE_BREAK_FORCED.equals(props.getValue(DocumentSectionProperty.BREAK_BEFORE));
            needInsertBreak |= props.isSet(DocumentSectionProperty.HEADER) && section.isPageHeaderSet();
            needInsertBreak |= props.isSet(DocumentSectionProperty.FOOTER) && section.isPageFooterSet();
            // A new section is needed if this one already shows content, if an OCL followed
            // earlier visible content, or if an explicit section needs a forced break.
            if( hasVisibleContent || (mHadVisibleContent && mHadOCL) || (section.isExplicit() && mHadVisibleContent && needInsertBreak) )
            {
                // visible content in the section, an OCL after visible content or a required break on an explicit section needs a new section
                insertBreak = true;
            }
            else if( !mState.isInModel() )
            {
                // Even without visible content, a model-aligned paragraph that cannot take the new
                // properties forces a break as well.
                Paragraph par = mState.getCurrentParagraph();
                if( par.isModelAligned() )
                {
                    PreparePropertiesChangeResult change = par.prepareParagraphPropertiesChange(false);
                    if( PreparePropertiesChangeResult.CANNOT_CHANGE.equals(change) )
                    {
                        insertBreak = true;
                    }
                }
            }
            // The OCL flag only applies up to the next section command.
            mHadOCL = false;
            if( insertBreak )
                section = mState.insertSectionBreak(false, true);
            // after a section break the old properties must no longer be merged
            if( insertBreak )
                mCurrentSectionProperties = null;
            
            mHadVisibleContent |= hasVisibleContent;
            // Without a break, the new values are merged into the accumulated properties. After a
            // break, or on the first section, the passed object itself becomes the accumulator, so
            // later calls modify it through setFrom.
            section.setPropertyValues(props, mCurrentSectionProperties);
            if( mCurrentSectionProperties != null && !insertBreak )
                mCurrentSectionProperties.setFrom(props);
            else
            {
                // mCurrentSectionProperties = props because there has been a section break or it was the first
                mCurrentSectionProperties = props;
            }
            if( section.getParagraphStyle() != null ) // a paragraph style is set -> remove all local properties
                mState.clearParProperties();
            section.setExplicit(true);
            // Optional sections become editable only in editor format and outside protected
            // sections.
            if( section.isOptional() && mEditorFormat && !mState.isInProtectedSection() )
                section.setOptionalEditable(true);

            checkHeaderVariables(section.getAllPosiblePageHeaders());
            checkHeaderVariables(section.getAllPosiblePageFooters());
            
            OCLHandlerWrapper oclHandlerWrapper = mCommandParser.getOclHandlerWrapper();
            // The page start section is registered only for output control valid on the current
            // page.
            if( oclHandlerWrapper != null && section.getOutputControlValidity() == OutputControlValidity.CURRENT_PAGE )
                oclHandlerWrapper.setPageStartSection(section, null);
        }

        /** @see MTextDocumentSyntaxHandler#handleLayout(String, String, PropertyValues)  */
        @Override
        public void handleLayout(String name, String parentLayout, PropertyValues properties)
        {
            Document document = ((DocumentBuilderState)mState).getDocument();
            SectionLayout parent = null;
            boolean missingParent = false;
            if( parentLayout != null )
            {
                // parent does not exist -> error
                parent = document.getSectionLayout(parentLayout);
                missingParent = (parent == null);
            }
            // The layout is defined, with a null parent, even when the named parent is missing.
            // The exception is thrown afterwards.
            document.defineSectionLayout(name, parent, properties, mState.isInModel());
            if( missingParent )
                throw new InvalidParameterValueException(MTextCommand.LAYOUT, parentLayout, -1, mCurrentLine,
                        ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
        }

        /** @see MTextDocumentSyntaxHandler#handleInsertionPointStart(String, String) */
        @Override
        public void handleInsertionPointStart(String definition, String originalLine)
        {
            // Insertion points are only built in editor format; otherwise the command is ignored.
            if( mEditorFormat )
            {
                InsertionPoint ip = mState.insertInsertionPoint(definition, originalLine);
                if( ip instanceof InsertionPointStart )
                {
                    InsertionPointStart insertionPointStart = (InsertionPointStart)ip;
                    String description = resolveResourceBundleString(insertionPointStart.getDescription());
                    ((InsertionPointStart)ip).setDescription(description);
                }
                // An opening insertion point marks the foreach content of the current line
                // invalid.
                unprotectCurrentForeach();
            }
        }
        /** unprotect the foreach command on the current line if handler is set */
        private void unprotectCurrentForeach()
        {
            if( mProtectedForeachHandler != null )
            {
                CommandInline foreachContent = mProtectedForeachHandler.getForeachContent();
                if( foreachContent != null )
                    foreachContent.setInvalid(true);
            }
        }

        /** @see MTextDocumentSyntaxHandler#handleInsertionPointEnd() */
        @Override
        public void handleInsertionPointEnd()
        {
            if( mEditorFormat )
                mState.insertInsertionPoint(null,null);
        }

        @Override
        public void handleSetContentStart(VariableName variableName)
        {
            // setContent cannot nest. A second start before the end throws.
            if (mState.isInsideSetContent())
                throw new InvalidCommandNestingException(MTextCommand.SETCONTENT, MTextCommand.SETCONTENT.getValue(), 
                        "Command to start setContent found but it was already started.",
                        Localizator.getMessage("INVALID_SETCONTENT_ALREADY_STARTED"));
            mState.startSetContent(variableName);
        }

        @Override
        public void handleSetContentEnd()
        {
            // An end without an open setContent throws.
            if (mState.isInsideSetContent())
                mState.endSetContent();
            else
                throw new InvalidCommandNestingException(MTextCommand.SETCONTENT, MTextCommand.SETCONTENT.getValue(), 
                        "Command to close a setContent found but there is no setContent  open.",
                        Localizator.getMessage("INVALID_SETCONTENT_NESTING"));
        }
    }

    private boolean mEditorFormat = true;

    private boolean mTableHeaderFooterOnFirstLastPage;

    private boolean mHadVisibleContent;
    private boolean mHadOCL;

    /** The current line during the reading of the model. */
    private String mCurrentLine;

    private boolean mInsideTableExtra;
    private PropertyValues mCurrentSectionProperties;
    private HeaderContentProvider mHeaderContentProvider;
    private ProtectedForeachHandler mProtectedForeachHandler;
    private final MTextDocumentSyntaxParser mCommandParser = new MTextDocumentSyntaxParser(mCommandHandler);

}
