package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.InsufficientRightsException;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.TableView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.ExcessiveClassLength", "PMD.TooManyMethods", "PMD.GodClass" })
public class Controller
        implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
                UndoManager.UndoAffectedRefResourcesProvider
{
    private Logger mLogger;

    // Starts with no roles. Passed to deleteText for permission checks.
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;
    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;

    // Field initializers run before the constructor body, so createFormatterEventListener must not
    // rely on mFormatterFactory, which is still null at that point.
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    protected final UndoManager mUndoManager;

    private final Caret mCaret = new Caret();

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);

    protected Operation mPartResolveOperation;

    protected Operation getInsertEmptyParagraphOperation(final TreePosition position, final AbstractPartInstance paraInstance, final boolean backSpace) throws OperationFailedException {
        return getElementOperator().insertEmptyParagraph(position, paraInstance, backSpace);
    }

    // The table handlers build their operation from the caret, the text selection and the current
    // instance, then execute it immediately.
    private void handleTableRowsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteRows(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableRowInsertion(final boolean above) throws OperationFailedException
    {
        final Operation operation = getElementOperator().insertRow(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), above, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteColumns(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnInsertion(final boolean left) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertColumn(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), left, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnMove(final boolean left) throws OperationFailedException
    {
        Operation operation = getElementOperator().moveColumn(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), left, getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsJoin() throws OperationFailedException
    {
        Operation operation = getElementOperator().joinCells(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsSplit() throws OperationFailedException
    {
        Operation operation = getElementOperator().splitCells(mCaret.getPosition(), mTextSelectionHandler.getTextSelection(), getCurrentInstance());
        executeOperation(operation);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private void handleTableElementResize(final boolean row, final TableElementResizeParameter param) throws OperationFailedException
    {
        // A cell view without element info leaves nothing to resize.
        final ElementInfo cellInfo = mFormatterListener.getElementInfo(param.getCell());
        if (cellInfo == null) {
            return;
        }
        checkPartResolveOperation();
        final Cell cell = (Cell) cellInfo.getElement();
        int offset = param.getOffset();
        // A zero offset would change nothing, so no operation is built.
        if ((cell == null) || (offset == 0))
        { // NOPMD
            return;
        } // NOPMD

        CellView cellView = param.getCell();
        RowView rowView = cellView.getRow();
        boolean rtl = rowView.isRtl();
        int columnIndex = param.getResizeIndex(cell, row, getCurrentInstance());
        Table table = ElementFinder.getParentElement(cell, Table.class);
        // Row resizing ends here with no change, after the column index has been computed.
        if (row) {
            return; // Row resizing is not handled here
        } // NOPMD
        boolean useColumnWidth = false;
        TableView tableView = ViewFinder.getParentTableView(cellView);
        Table.TablePosition cellPosition = tableView.getCellPosition(cellView);
        // The top-left handle moves the left edge of the cell in visual order. On the leading
        // column that is the table's outer edge, so the drag direction is inverted and the
        // column's own width is used. Elsewhere it is the trailing edge of the visual neighbour,
        // so resizing switches to that cell.
        if (param.isTopLeft()) {
            int columnStart; 
            // In right-to-left rows the visually leading cell is the last child, e.g. 4 cells give
            // columnStart 3.
            if (rtl) {
            	columnStart = rowView.getChildCount() - 1;
			} else {
				columnStart = 0;
			}
            if (cellPosition.getColumn() == columnStart)
            { // NOPMD
                offset = -offset;
                useColumnWidth = true;
            }
            else
            {
                // The visual left neighbour lies at column +1 in right-to-left rows and -1
                // otherwise.
                int columnDelta;
                if (rtl) {
                	columnDelta = 1;
				} else {
                	columnDelta = -1;
				}
                cellPosition = new Table.TablePosition(
                        cellPosition.getColumn() + columnDelta,
                        cellPosition.getRow()
                );

                cellView = (CellView) tableView.getCells(cellPosition, cellPosition).get(0);
            } // NOPMD
        } // NOPMD
        int currentWidth = TableElementResizeParameter.getColumnWidth(cellView, mFormatterListener.getViewInfo(table).getViews(), columnIndex);
        int minWidth = TableElementResizeParameter.getColumnMinWidth(table, columnIndex, mFormatterFactory.getFontMetricsManager());
        // Integer.MAX_VALUE is an open upper bound, so every cell in the row is returned.
        List<CellView> cells = tableView.getCells(
                new Table.TablePosition(0, cellPosition.getRow()),
                new Table.TablePosition(Integer.MAX_VALUE, cellPosition.getRow())
        );
        // Widths are collected per cell in row order, each looked up by that cell's child index.
        List<Integer> widthValues = new ArrayList<>();
        for (CellView rowCellView : cells) {
            widthValues.add(TableElementResizeParameter.getColumnWidth(rowCellView, mFormatterListener.getViewInfo(table).getViews(), rowView.getChildIndex(rowCellView)));
        }
        TreePosition position = mCaret.getPosition();
        // Resolving parts may detach the table. The table and part positions are captured first so
        // the table can be found again in instance 0 of its part.
        if (isResolvingEnabled()) {
            TreePosition tablePosition = new TreePosition(table);
            AbstractPart part = ElementFinder.getParentAbstractPart(table);
            AbstractPartInstance rootPartInstance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);
            TreePosition partPosition = new TreePosition(part);
            mPartResolveOperation = new PartResolveOperator().resolveParts(mDocument, new TreePosition(table), null);
            if (!table.isAttached()) {
                table = (Table) TreePosition.fromPartPosition(partPosition, tablePosition, rootPartInstance).resolve(mDocument);
                // The caret is remapped only if it lay inside the table. Otherwise it falls back
                // to the table itself.
                if ((position != null) && tablePosition.isInParentTreeOf(position)) {
                    position = TreePosition.fromPartPosition(partPosition, position, rootPartInstance);
                } else {
                    position = new TreePosition(table); // Fall back solution
                }
            }
        }
        Operation operation = getElementOperator().resizeColumn(position, table, columnIndex, offset, currentWidth, minWidth, useColumnWidth, rtl, widthValues);
        executeOperation(operation);
    }

    @SuppressWarnings({ "PMD.NPathComplexity", "PMD.CyclomaticComplexity" })
    Operation getCharDeleteOperation(final boolean backSpace, AbstractPartInstance instance)
    {
        // Without a current span there is nothing to delete and null is returned.
        Span span = getCurrentSpan();
        if (span == null) { // NOPMD
            return null;
        } // NOPMD

        int position = mCaret.getTextPosition();
        Operation operation = null;
        ElementFinder.NextEditableElementResult result = ElementFinder.getNextEditableElementWithInstance(span, !backSpace, true,
                false, instance);
        LeafContentElement nextElement = result.getResultElement();
        AbstractPartInstance resultInstance = result.getResultInstance();
        LeafContentElement next = nextElement;

        // Collect the notes that follow the span, skipping over their content
        List<Element> removeNote = new ArrayList<>();
        boolean searchingNotes = false;
        // Skips every element inside a note and records each note once. Afterwards next is the
        // first element outside any note, while nextElement keeps the first neighbour found.
        do {
            Element note = ElementFinder.getParentElement(next, Note.class);

            if (note != null) {
                if (!removeNote.contains(note)) {
                    removeNote.add(note);
                }
                result = ElementFinder.getNextEditableElementWithInstance(next, !backSpace, true, false, resultInstance);
                next = result.getResultElement();
                resultInstance = result.getResultInstance();
                searchingNotes = true;
            } else {
                searchingNotes = false;
            }
        } while (searchingNotes);

        Par currentPar = ElementFinder.getParentElement(span, Par.class);

        // At a paragraph boundary with a forced page break, the break is cleared to NONE instead
        // of deleting a character. Backspace at paragraph start clears the current paragraph's
        // BREAK_BEFORE. Delete at paragraph end clears it on the neighbouring paragraph.
        if (isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backSpace)) {
            if (backSpace) {
                return ((ParStyle) currentPar.getStyle()).changeStyleProperty(currentPar, currentPar.getStyle(),
                        ContentFlowProperties.BREAK_BEFORE, currentPar.getStyle().getBreakBefore(), BreakType.NONE,
                        currentPar, null);
            }
            Par nextPar = ElementFinder.getParentElement(nextElement, Par.class);
            return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(),
                    ContentFlowProperties.BREAK_BEFORE, nextPar.getStyle().getBreakBefore(), BreakType.NONE, nextPar,
                    null);
        }

        // With backspace the neighbouring paragraph's BREAK_AFTER is cleared. With delete it is
        // the current paragraph's.
        if (isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backSpace)) {
            if (backSpace) {
                Par nextPar = ElementFinder.getParentElement(nextElement, Par.class);
                return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(),
                        ContentFlowProperties.BREAK_AFTER, nextPar.getStyle().getBreakAfter(), BreakType.NONE, nextPar,
                        null);
            }
            return ((ParStyle) currentPar.getStyle()).changeStyleProperty(currentPar, currentPar.getStyle(),
                    ContentFlowProperties.BREAK_AFTER, currentPar.getStyle().getBreakAfter(), BreakType.NONE, currentPar,
                    null);
        }

        // The character to remove lies outside this span: before the caret for backspace, at the
        // caret for delete. Deletion then crosses into the neighbour element.
        if (!span.isInside(backSpace ? position - 1 : position, instance)) { 
            // Between Span and next element
            Cell cell = ElementFinder.getParentCell(span);
            Cell nextCell = ElementFinder.getParentCell(nextElement);
            // Two elements outside any cell also count as the same cell.
            if ((cell == nextCell))
            { // NOPMD
                // In the same cell
                operation = getNextSpanCharDeleteOperation(span, nextElement, backSpace, removeNote);
            } // NOPMD
            else {
                Table table = ElementFinder.getParentElement(nextCell, Table.class);
                // Across different cells, deletion proceeds only when the span is outside any cell
                // or the neighbour's table is nested in the current cell. Otherwise the operation
                // stays null and nothing is deleted.
                if ((cell == null)
                        || ((table != null) && new TreePosition(cell).isInParentTreeOf(new TreePosition(table))))
                { // NOPMD
                    // Case Cell with Table as direct sub element or NOT in cell
                    operation = getNextSpanCharDeleteOperation(span, table, backSpace, removeNote);
                } // NOPMD
            } // NOPMD
        } else {
            if (backSpace) {
                position--;
            }
            // With hidden special characters the caret steps over the formatter symbol and the
            // call repeats. Each step moves the caret one position in the delete direction.
            if (!isShowSpecialCharacters() && shouldMoveThroughFormatterSymbol(span, position, instance)) {
                position = backSpace ? position : ++position;
                mCaret.setPosition(new TreePosition(span, position));
                return getCharDeleteOperation(backSpace, instance);
            }
            try
            {
                pushBaseContext();
                operation = span.deleteText(position, 1, backSpace, instance, mUserRoles);
                // Reached only if deleteText did not throw.
                mUndoManager.setDeleting(span, instance, position);
            }
            catch (final OperationFailedException e)
            {
                // On failure the error is shown and null is returned. The pop in finally still
                // runs.
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
            finally {
                // Pops the BaseContext pushed above on every path, including failure.
                ContextRegistry.getInstance().pop(BaseContext.class);
            }
        } // NOPMD
        return operation;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    static boolean isParWithPageBreakAfterForce(final Par par, final LeafContentElement next, final boolean backspace,
            final boolean before, final boolean atEnd) {
        if (par != null) {
            if (backspace) {
                if (before && (next != null)) {
                    Par nextPar = ElementFinder.getParentElement(next, Par.class);
                    if ((nextPar != null)
                            && (nextPar.getStyle().getBreakAfter() == BreakType.PAGE_FORCED)) {
                        return true;
                    }
                    return false;
                }
            } else if (atEnd) {
                if (par.getStyle().getBreakAfter() == BreakType.PAGE_FORCED) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    private boolean isParWithPageBreakForce(final Property breakType, final boolean backspace) {
        Span span = getCurrentSpan();
        if (span == null) { // NOPMD
            return false;
        }
        TreePosition pos = getCaret().getPosition();
        int position = pos.getOffset();

        boolean before = span.isOnParStart(position);
        boolean atEnd = span.isOnParEnd(position, getCurrentInstance());

        if (!before && !atEnd) {
            return false;
        }

        LeafContentElement next = ElementFinder.getNextEditableElement(span, !backspace, true, false,
                getCurrentInstance());
        final Par par = ElementFinder.getParentElement(span, Par.class);

        if (breakType == ContentFlowProperties.BREAK_BEFORE) {
            return isParWithPageBreakBeforeForce(par, next, backspace, before, atEnd);
        }

        if (breakType == ContentFlowProperties.BREAK_AFTER) {
            return isParWithPageBreakAfterForce(par, next, backspace, before, atEnd);
        }
        return false;
    }

    @SuppressWarnings("PMD.BooleanGetMethodName")
    static boolean isParWithPageBreakBeforeForce(final Par par, final LeafContentElement next,
            final boolean backspace, final boolean before, final boolean atEnd) {
        if (par != null) {
            if (backspace) {
                if (before) {
                    if (par.getStyle().getBreakBefore() == BreakType.PAGE_FORCED) {

                        return true;

                    }
                    return false;
                }
            } else if (atEnd && (next != null)) {
                Par nextPar = ElementFinder.getParentElement(next, Par.class);
                if ((nextPar != null)
                        && (nextPar.getStyle().getBreakBefore() == BreakType.PAGE_FORCED)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings({ "PMD.CyclomaticComplexity", "PMD.NPathComplexity" })
    private Operation getNextSpanCharDeleteOperation(final Span span, final Element next,
            final boolean backspace, List<Element> removeNoteList) //NOPMD
    {
        if (next == null){ //NOPMD
            return null;
        } //NOPMD
        ComplexOperation compoundOperation;
        Operation operation = new ComplexOperation(false);

        try {
            if (next instanceof Span) {
                Element parent = ElementFinder.getParentElement(span, Note.class);
                // Never deletes across a note boundary: a differing enclosing note yields null.
                if ( parent != ElementFinder.getParentElement(next, Note.class)) {
                    return null;
                }
                Span nextSpan = (Span) next;

                final AbstractPartInstance partInstance = getCurrentInstance();
                final Part rootPart = ElementFinder.getParentPart(nextSpan);
                final AbstractPartInstance nextExecutionInstance;

				// Within the same part the current instance is used. Otherwise instance 0 of the
				// neighbour's part is used.
				if (rootPart == ElementFinder.getParentPart(span))
				{
                    nextExecutionInstance = partInstance;
				}
                else
				{
                    nextExecutionInstance = mDocument.getPartInstanceIndex().getPartInstance(rootPart, 0);
                }

                // Different paragraphs are merged by deleting the range from the end of the
                // earlier span to the start of the later one.
                if ((span.getParentContentElement()) != (nextSpan.getParentContentElement())) {
                    if (backspace) {
                        TreePosition nextPos = new TreePosition(nextSpan, nextSpan.length(nextExecutionInstance));
                        TreePosition oldPos = new TreePosition(span, 0);
                        operation = getElementOperator().delete(new TextSelection(nextPos, oldPos, backspace, nextExecutionInstance, partInstance));
                        if (operation instanceof ComplexOperation) {
                            // When both spans have content and share a part, the last component of
                            // the after position is advanced by one.
                            if ( !span.isEmpty(partInstance) && !nextSpan.isEmpty(nextExecutionInstance)) {
                                if (ElementFinder.getParentPart(span) == ElementFinder.getParentPart(nextSpan)) {
                                    TreePosition afterPos = ((ComplexOperation)operation).getAfterPosition();
                                    afterPos = new TreePosition(afterPos.getParent(), 
                                                                afterPos.getPosition(afterPos.length() - 1) + 1);
                                    ((ComplexOperation)operation).setAfterPosition(afterPos);
                                }
                            }
                        }
                    } else {
                        // The empty compound is marked executed first, so sub-operations can be
                        // executed one by one and then added.
                        compoundOperation = new ComplexOperation(false);
                        compoundOperation.execute(null);
                        operation = compoundOperation;

                        if (removeNoteList != null) {
                            // Collected notes are moved to the first child of their top-level
                            // container before the merge, so the delete does not remove them.
                            for (Element currentNote : removeNoteList) {
                                 Element  newParent = ElementFinder.getTopLevelContainer(currentNote);
                                 AbstractElement firstOne = (AbstractElement) newParent.getChildren().get(0);
                                 if (firstOne != null) {
                                     Operation moveOperation = getElementOperator().moveElement(new TreePosition(firstOne), currentNote );
                                     moveOperation.execute(mDocument);
                                     compoundOperation.addOperation(moveOperation);
                                 }
                             }
                        }

                        TreePosition oldPos = new TreePosition(span, span.length(partInstance));
                        TreePosition nextPos = new TreePosition(nextSpan, 0);
                        TextSelection selection = new TextSelection(oldPos, nextPos, backspace, partInstance, nextExecutionInstance);
                        Operation deleteOperation = getElementOperator().delete(selection);
                        deleteOperation.execute(mDocument);
                        compoundOperation.addOperation(deleteOperation);
                        operation = compoundOperation.unwind();

                        if (operation instanceof ComplexOperation) {
                            TreePosition newPos = null;
                            // The caret goes to the start of the next span if it survived, else to
                            // the end of this span. If neither is attached the after position is
                            // left as is.
                            if (nextSpan.isAttached()) {
                                newPos = new TreePosition(nextSpan, 0);
                            } else if (span.isAttached()) {
                                newPos = new TreePosition(span, span.length(partInstance));
                            }

                            if (newPos != null) {
                                ((ComplexOperation) operation).setAfterPosition(newPos);
                            }
                        }
                    }
                } else {
                    int posNextSpan = nextSpan.length(nextExecutionInstance);

                    // An empty span that is its own neighbour would recurse without end, so null
                    // is returned.
                    if ((span == nextSpan) && (posNextSpan == 0)) {
                        return null;
                    }

                    TreePosition position = backspace ? new TreePosition(nextSpan, posNextSpan) : new TreePosition(
                            nextSpan, 0);

                    // The recursive call reads the caret, so it must sit in the neighbour span
                    // first.
                    mCaret.setPosition(position);

                    // An empty span is removed first. The character deletion then continues in the
                    // neighbour span.
                    if (span.isEmpty(partInstance)) {
                        ComplexOperation complexOperation = new ComplexOperation(false);
                        operation = complexOperation;
                        operation.execute(null);

                        Operation deleteOperation = getElementOperator().deleteElementAndEmptyParent(position, span,
                                partInstance);
                        deleteOperation.execute(mDocument);

                        TreePosition newCursorPosition = backspace ? new TreePosition(nextSpan, nextSpan
                                .length(nextExecutionInstance)) : new TreePosition(nextSpan, 0);

                        mCaret.setPosition(newCursorPosition);

                        Operation newOperation = getCharDeleteOperation(backspace, nextExecutionInstance);

                        TreePosition currentPosition = null;
                        // An unexecuted result is executed here to get its position. An executed
                        // one supplies its after position, or its own position as a fallback.
                        if (!newOperation.isExecuted()) {
                            currentPosition = newOperation.execute(mDocument);
                        } else {
                            if (newOperation instanceof ComplexOperation) {
                                currentPosition = ((ComplexOperation) newOperation).getAfterPosition();
                            }

                            if (currentPosition == null) {
                                currentPosition = newOperation.getPosition();
                            }
                        }
                        ((ComplexOperation) operation).setAfterPosition(currentPosition);

                        ((ComplexOperation) operation).addOperation(deleteOperation);

                        ((ComplexOperation) operation).addOperation(newOperation);
                    } else {
                        operation = getCharDeleteOperation(backspace, nextExecutionInstance);
                    }
                }
            } else {
                // Next element is no span: delete the paragraph if it has no visible content
                final Par par = span.getParentContentElement();
                // When the neighbour is not a span, the paragraph is deleted only if its visible
                // content is empty, i.e. start equals end.
                final TreePosition[] contentStartEnd = ElementFinder.getVisibleContentStartEnd(par, span.getTranslationLanguage());
                if (contentStartEnd[0].equals(contentStartEnd[1])) {
                    operation = getElementOperator().deleteElementAndEmptyParent(mCaret.getPosition(), par, getCurrentInstance());
                }
            }
        } catch (final OperationFailedException e) {
            // Missing rights are ignored silently. Any other failure shows an error dialog, and
            // the operation built so far is returned.
            if (!(e.getCause() instanceof InsufficientRightsException)) {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }

        // The compound is flattened before being returned.
        if (operation instanceof ComplexOperation) {
            operation = ((ComplexOperation) operation).unwind();
        }

        return operation;

    }

    /**
     * Returns the operation deleting the selected image or, if no image is
     * selected, the current text selection.
     * 
     * {@link #getTextDeleteOperation(TextSelection)}
     */
    Operation getTextSelectionDeleteOperation()
    {
        // A selected image takes precedence over any text selection. A failure is logged and gives
        // null.
        if (mCaret.isImageSelected(mDocument))
        {
            Operation imageDeleteOperation = null;
            TreePosition position = mCaret.getPosition();
            try
            {
				final AbstractPartInstance partInstance = getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
                imageDeleteOperation = getElementOperator().deleteImage(position, (Image) position.resolve(mDocument), partInstance);
            }
            catch (final OperationFailedException e)
            {
                mLogger.warn(e.getMessage(), e);
            }
            return imageDeleteOperation;
        }
        return getTextDeleteOperation(mTextSelectionHandler.getTextSelection());
    }

    /**
     * Returns the operation deleting the given text selection.
     */
    protected Operation getTextDeleteOperation(TextSelection textSelection)
    {

        // Without a selection there is nothing to delete.
        if (textSelection == null)
		{
		    return null;
		}
        Operation textDeleteOperation = null;
        try
        {
            pushBaseContext();
            textDeleteOperation = getElementOperator().delete(textSelection, mCaret.getPosition());
        }
        catch (final OperationFailedException e)
        {
            mLogger.warn(e.getMessage(), e);
        }
        finally
        {
            // Always pops the pushed BaseContext, also when the delete fails and null is returned.
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
        return textDeleteOperation;
    }

}
