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

/**
 * Turns editor commands (key presses, table tools) into document operations built from the caret
 * position, the text selection and the current part instance, and executes them or hands them back
 * to the caller.
 */
public class Controller
    implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
               UndoManager.UndoAffectedRefResourcesProvider
{
    private Logger mLogger;

    /**
     * Starts as UserRolesContext.EMPTY rather than null; these roles are passed to Span.deleteText
     * when a single character is removed.
     */
    private String[] mUserRoles = UserRolesContext.EMPTY;

    protected Document mDocument;

    private DocumentView mDocumentView;

    private final FormatterFactory mFormatterFactory;

    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();

    protected final UndoManager mUndoManager;

    private final Caret mCaret = new Caret();

    protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);



    /**
     * Holds the part resolve operation created by the last column resize that ran with resolving
     * enabled.
     */
    protected Operation mPartResolveOperation;


    void handleEmptyParagraphInsertion(Object data) throws OperationFailedException
    {
        // The data must be a Boolean: anything else fails the cast, and null fails when unboxed
        // into the boolean "down" parameter.
        Operation operation = getInsertEmptyParagraphOperation(mCaret.getPosition(), getCurrentInstance(), (Boolean) data);
        // The operator may return null when no paragraph can be inserted here; nothing is executed
        // then.
        if(null != operation)
            handleInsertionExecution(null, operation, null, false);
    }

    protected Operation getInsertEmptyParagraphOperation(final TreePosition position,
                                                         final AbstractPartInstance instance,
                                                         boolean down) throws OperationFailedException
    {
        return getElementOperator().insertEmptyParagraph(position, instance, down);
    }


    private void handleTableRowsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteRows(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableRowInsertion(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertRow(mCaret.getPosition(),
                                                             mTextSelectionHandler.getTextSelection(),
                                                             after,
                                                             getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnsDeletion() throws OperationFailedException
    {
        Operation operation = getElementOperator().deleteColumns(mCaret.getPosition(),
                                                                 mTextSelectionHandler.getTextSelection(),
                                                                 getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnInsertion(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().insertColumn(mCaret.getPosition(),
                                                                mTextSelectionHandler.getTextSelection(),
                                                                after,
                                                                getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableColumnMove(boolean after) throws OperationFailedException
    {
        Operation operation = getElementOperator().moveColumn(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              after,
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsJoin() throws OperationFailedException
    {
        Operation operation = getElementOperator().joinCells(mCaret.getPosition(),
                                                             mTextSelectionHandler.getTextSelection(),
                                                             getCurrentInstance());
        executeOperation(operation);
    }

    private void handleTableCellsSplit() throws OperationFailedException
    {
        Operation operation = getElementOperator().splitCells(mCaret.getPosition(),
                                                              mTextSelectionHandler.getTextSelection(),
                                                              getCurrentInstance());
        executeOperation(operation);
    }

    /**
     * Resizes a column by dragging a border. Only the column branch builds an operation; for rows
     * nothing is executed.
     */
    private void handleTableElementResize(boolean row, TableElementResizeParameter param) throws OperationFailedException
    {
        ElementInfo info = mFormatterListener.getElementInfo(param.getCell());
        // A cell view without element info has no document cell to resize.
        if(null == info)
            return;

        checkPartResolveOperation();

        //---resolve cell---------------------------------------------------------------------
        Cell cell = (Cell) info.getElement();
        int diff = param.getOffset();
        // A zero offset means the border did not move, so no operation is created.
        if(null == cell || 0 == diff)
            return;

        CellView cellView = param.getCell();
        RowView rowView = cellView.getRow();

        // In right-to-left rows the first visible column is the last child of the row, so each
        // column step below flips direction.
        boolean rtl = rowView.isRtl();

        //---resolve position of row or column---------------------------------------------------
        int index = param.getResizeIndex(cell, row, getCurrentInstance());

        //---get table object in document------------------------------------------------------
        Table table = (Table) ElementFinder.getParentElement(cell, Table.class);

        if(row)
        {
        }
        else
        {
            // if it is a position at the top left of a table we use the position
            // before the current position for an operation only if it is not
            // first visible position in the table, otherwise we use the current
            // position
            boolean firstBorder = false;
            TableView tableView = ViewFinder.getParentTableView(cellView);
            Table.TablePosition position = tableView.getCellPosition(cellView);
            if(param.isTopLeft())
            {
                int col = position.getColumn();
                // Dragging the leading border of the first visible column: the drag direction is
                // inverted and the operation is told it is the first border.
                if(rtl ? (col == rowView.getChildCount() - 1) : col == 0)
                {
                    firstBorder = true;
                    diff = -diff;
                }
                else
                {
                    // Any other leading border belongs to the previous visible column, e.g. column
                    // 3 in a left-to-right row becomes column 2, and in a right-to-left row
                    // becomes column 4.
                    int next =  (rtl ? 1 : -1);

                    position = new Table.TablePosition(position.getColumn() + next,
                                                       position.getRow());
                    // From here on the neighbouring cell view is used, so the reference width
                    // below is that column's width.
                    cellView = tableView.getCells(position, position).get(0);
                }
            }

            //---get width of select column as reference and minimum width-----------------------
            int current = TableElementResizeParameter.getColumnWidth(cellView,
                                                                     mFormatterListener.getViewInfo(table).getViews(),
                                                                     index);
            int minWidth = TableElementResizeParameter.getColumnMinWidth(table,
                                                                         index,
                                                                         mFormatterFactory.getFontMetricsManager());

            //---get width of all columns-------------------------------------------------------
            List<CellView> cells = tableView.getCells(new Table.TablePosition(0, position.getRow()),
                                                      new Table.TablePosition(Integer.MAX_VALUE,
                                                                              position.getRow()));
            List<Integer> columnSizes = new ArrayList<>();
            for(CellView tableCellView : cells)
            {
                // Each width is looked up by the cell's child index in its row, so the list is
                // ordered like the row's children.
                columnSizes.add(TableElementResizeParameter.getColumnWidth(
                        tableCellView,
                        mFormatterListener.getViewInfo(table).getViews(),
                        rowView.getChildIndex(tableCellView)));
            }

            //---get current position-----------------------------------------------------------
            TreePosition caretPosition = mCaret.getPosition();

            //---resolve tablePosition for the real table instance----------------------------------
            if(isResolvingEnabled())
            {
                // The table and part positions are taken before resolving, because resolving can
                // detach the table and they are needed to find it again.
                TreePosition tablePosition = new TreePosition(table);

                AbstractPart part = ElementFinder.getParentAbstractPart(table);
                // The table is located again in instance 0 of its part.
                AbstractPartInstance instance = mDocument.getPartInstanceIndex().getPartInstance(part, 0);

                TreePosition partPosition = new TreePosition(part);

                mPartResolveOperation = new PartResolveOperator().resolveParts(mDocument, new TreePosition(table), null);

                // If resolving replaced the table, the live table is looked up through its path
                // relative to the part. The caret is mapped the same way when it lay inside the
                // table, otherwise it is placed at the table.
                if(!table.isAttached())
                {
                    table = (Table) TreePosition.fromPartPosition(partPosition, tablePosition, instance).resolve(mDocument);

                    if(null == caretPosition || !tablePosition.isInParentTreeOf(caretPosition))
                        caretPosition = new TreePosition(table);
                    else
                        caretPosition = TreePosition.fromPartPosition(partPosition, caretPosition, instance);
                }
            }

            //---execute operation-------------------------------------------------------------

            Operation operation = getElementOperator().resizeColumn(caretPosition, table, index,
                                                                    diff, current, minWidth, firstBorder,
                                                                    rtl, columnSizes);

            executeOperation(operation);
        }
    }

    /**
     * Create deletion operation for characters next to the carets position.
     *
     * @param backspace indicating whether the backspace or the delete-key were pressed
     * @param instance part instance of the current span
     * @return operation for removal of the previous/next character, or null if none applies.
     */
    Operation getCharDeleteOperation(boolean backspace, AbstractPartInstance instance)
    {
        // Without a current span there is nothing to delete and null is returned.
        Span span = getCurrentSpan();
        if(span == null)
            return null;

        int textPosition = mCaret.getTextPosition();
        Operation operation = null;

        // Scans forward for delete and backward for backspace.
        ElementFinder.NextEditableElementResult nextEditableElement =
        ElementFinder.getNextEditableElementWithInstance(span, !backspace, true, false, instance);
        LeafContentElement next = nextEditableElement.getResultElement();
        AbstractPartInstance nextElementInstance = nextEditableElement.getResultInstance();

        LeafContentElement element = next;
        List<Element> notesList = new ArrayList<>();
        boolean notAllNotesFound = false;

        // Skips over notes in the deletion direction: every note met is recorded once and the
        // search continues past it with the matching instance. Only notesList comes out of this
        // loop; "next" remains the first element found.
        do {
            Element noteElement = ElementFinder.getParentElement(element, Note.class);
            if(null != noteElement)
            {
                if(!notesList.contains(noteElement))
                    notesList.add(noteElement);
                nextEditableElement = ElementFinder.getNextEditableElementWithInstance(element, !backspace, true, false, nextElementInstance);
                element = nextEditableElement.getResultElement();
                nextElementInstance = nextEditableElement.getResultInstance();
                notAllNotesFound = true;
            }
            else
                notAllNotesFound = false;

        } while(notAllNotesFound);

        Par par = (Par)ElementFinder.getParentElement(span, Par.class);

        // A forced page break takes precedence over deleting a character; the break property is
        // reset to NONE instead. Backspace at a paragraph start clears that paragraph's break
        // before, delete at a paragraph end clears the following paragraph's break before.
        if(isParWithPageBreakForce(ContentFlowProperties.BREAK_BEFORE, backspace))
        {
            if(backspace)
            {
                return ((ParStyle) par.getStyle()).changeStyleProperty(par, par.getStyle(), ContentFlowProperties.BREAK_BEFORE,
                    ((ParStyle) par.getStyle()).getBreakBefore(), BreakType.NONE, par, null);
            }
            else
            {
                Par nextPar = (Par)ElementFinder.getParentElement(next, Par.class);
                return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(), ContentFlowProperties.BREAK_BEFORE,
                    ((ParStyle) nextPar.getStyle()).getBreakBefore(), BreakType.NONE, nextPar, null);
            }
        }

        // Same for break after: backspace at a paragraph start clears the previous paragraph's
        // break after, delete at a paragraph end clears the current paragraph's.
        if(isParWithPageBreakForce(ContentFlowProperties.BREAK_AFTER, backspace))
        {
            if(backspace)
            {
                Par nextPar = (Par)ElementFinder.getParentElement(next, Par.class);
                return ((ParStyle) nextPar.getStyle()).changeStyleProperty(nextPar, nextPar.getStyle(), ContentFlowProperties.BREAK_AFTER,
                                                        ((ParStyle) nextPar.getStyle()).getBreakAfter(), BreakType.NONE, nextPar, null);
            }
            else
            {
                return ((ParStyle) par.getStyle()).changeStyleProperty(par, par.getStyle(), ContentFlowProperties.BREAK_AFTER,
                    ((ParStyle) par.getStyle()).getBreakAfter(), BreakType.NONE, par, null);
            }
        }

        // Backspace removes the character before the caret, so position-1 is tested. Outside the
        // span, the deletion has to cross into the neighbouring element.
        if(!span.isInside(backspace ? (textPosition - 1) : textPosition, instance))
        {
            Cell cell = ElementFinder.getParentCell(span);
            Cell nextCell = ElementFinder.getParentCell(next);

            // Deletion crosses into the next span only within the same cell (or when neither span
            // is in a cell). Across cells it proceeds only when the current span is outside any
            // cell or the table of the next cell lies inside the current cell; the table is then
            // passed as the neighbour. Otherwise null is returned.
            if(cell == nextCell)
            {
                operation = getNextSpanCharDeleteOperation(span, next, backspace, notesList);
            }
            else
            {
                Table table = (Table)ElementFinder.getParentElement(nextCell, Table.class);

                if(cell == null || (table != null && new TreePosition(cell).isInParentTreeOf(new TreePosition(table))))
                    operation = getNextSpanCharDeleteOperation(span, table, backspace, notesList);
            }
        }
        else
        {
            if(backspace)
                textPosition--;

            // if special characters are hidden and the position is on a formatter
            // symbol we have to move the position through it
            if(!isShowSpecialCharacters() && shouldMoveThroughFormatterSymbol(span, textPosition, instance))
            {
                textPosition = backspace ? textPosition : textPosition + 1;
                mCaret.setPosition(new TreePosition(span, textPosition));

                return getCharDeleteOperation(backspace, instance);
            }

            try
            {
                // The BaseContext pushed here is popped in the finally block, so it is removed
                // even when deleteText fails.
                pushBaseContext();

                operation = span.deleteText(textPosition, 1, backspace, instance, mUserRoles);

                // The undo manager is told where the deletion happened only after the operation
                // was created.
                mUndoManager.setDeleting(span, instance, textPosition);

            }
            catch(OperationFailedException e)
            {
                // A failure is shown to the user and null is returned.
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
            finally
            {
                ContextRegistry.getInstance().pop(BaseContext.class);
            }
        }


        return operation;
    }

    /**
     * Backspace checks only at a paragraph start, and then the paragraph of the element before the
     * caret; delete checks only at a paragraph end, and then the current paragraph. A null
     * paragraph yields false.
     */
    static boolean isParWithPageBreakAfterForce(Par par, LeafContentElement next, boolean backspace,
                                                boolean start, boolean end)
    {
        if(null != par)
        {
            if(backspace)
            {
                if (start && next != null)
                {
                    Par parentPar = (Par) ElementFinder.getParentElement(next, Par.class);
                    return null != parentPar && ((ParStyle)parentPar.getStyle()).getBreakAfter() == BreakType.PAGE_FORCED;
                }
            }
            else if (end)
                return ((ParStyle) par.getStyle()).getBreakAfter() == BreakType.PAGE_FORCED;
        }

        return false;
    }

    /**
     * True only when the caret sits at the start or end of its paragraph and the relevant
     * paragraph has the given break set to PAGE_FORCED.
     */
    private boolean isParWithPageBreakForce(Property breakType, boolean backspace)
    {

        Span span = getCurrentSpan();
        if (span == null)
            return false;

        TreePosition position = getCaret().getPosition();
        int offset = position.getOffset();
        boolean start = span.isOnParStart(offset);
        boolean end = span.isOnParEnd(offset, getCurrentInstance());

        if(!start && !end)
            return false;

        LeafContentElement next = ElementFinder.getNextEditableElement(span, !backspace, true, false, getCurrentInstance());

        Par par = (Par)ElementFinder.getParentElement(span, Par.class);

        if(breakType == ContentFlowProperties.BREAK_BEFORE)
            return isParWithPageBreakBeforeForce(par, next, backspace, start, end);

        if(breakType == ContentFlowProperties.BREAK_AFTER)
            return isParWithPageBreakAfterForce(par, next, backspace, start, end);

        return false;
    }

    /**
     * Backspace at a paragraph start checks the current paragraph; delete at a paragraph end
     * checks the paragraph of the following element.
     */
    static boolean isParWithPageBreakBeforeForce(Par par, LeafContentElement next, boolean backspace, boolean start, boolean end)
    {
        if(null != par)
        {
            if(backspace)
            {
                if (start)
                    return ((ParStyle)par.getStyle()).getBreakBefore() == BreakType.PAGE_FORCED;
            }
            else if (end && next != null)
            {
                Par parentNext = (Par) ElementFinder.getParentElement(next, Par.class);
                return null != parentNext  && ((ParStyle)parentNext.getStyle()).getBreakBefore() == BreakType.PAGE_FORCED;
            }
        }

        return false;
    }


    /**
     * Provides the operation for deleting a character in the next span as the one provided by the
     * caret if the caret is at the start/end of the caret span depending on the difference between
     * previous and next span. If this is not the case null is returned.
     *
     * @param span start span element on which the character deletion was called.
     * @param next element where the next editable content element or span could be resolved.
     * @param backspace determining if the character deletion applies to the forward or backward character
     * @param notesList notes found between the span and the next element
     *
     * @return the operation for deleting a character in the next span as the one provided by the
     *         caret.
     */
    private Operation getNextSpanCharDeleteOperation(Span span, Element next, boolean backspace, List<Element> notesList)
    {
        if(next == null)
            return null;

        // Default result when the neighbour is not a span and the paragraph still has visible
        // content.
        Operation operation = new de.dorrevia.mtext.tonic.dom.operation.ComplexOperation(false);
        try
        {
            if(!(next instanceof Span))
            {
                // we only try to delete the element if it has no content
                Par par = (Par)span.getParentContentElement();
                TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(par, span.getTranslationLanguage());
                // Equal visible start and end means the paragraph is empty; only then is it
                // removed together with any parents left empty.
                if(startEnd[0].equals(startEnd[1]))
                    operation = getElementOperator().deleteElementAndEmptyParent(mCaret.getPosition(), par,
                                                                                     getCurrentInstance());
            }
            else
            {
                Element note = ElementFinder.getParentElement(span, Note.class);
                // Characters are never joined across a note boundary; null is returned in that
                // case.
                if(note != ElementFinder.getParentElement(next, Note.class))
                    return null;

                Span nextSpan = (Span) next;
                AbstractPartInstance instance = getCurrentInstance();
                Part nextPart = ElementFinder.getParentPart(nextSpan);
                // A span in the same part shares the caret's instance; a span in another part uses
                // instance 0 of that part.
                AbstractPartInstance nextInstance = nextPart == ElementFinder.getParentPart(span) ? instance
                           : mDocument.getPartInstanceIndex().getPartInstance(nextPart, 0);

                // Different paragraphs are joined by deleting the range between the end of the
                // earlier span and the start of the later one.
                if (span.getParentContentElement() != nextSpan.getParentContentElement())
                {
                    if(backspace)
                    {
                        TreePosition start = new TreePosition(nextSpan, nextSpan.length(nextInstance));
                        operation = getElementOperator().delete(new TextSelection(start, new TreePosition(span, 0), backspace, nextInstance, instance));

                        if(operation instanceof ComplexOperation)
                        {
                            if(!span.isEmpty(instance) && !nextSpan.isEmpty(nextInstance))
                            {
                                Part spanPart = ElementFinder.getParentPart(span);
                                Part other = ElementFinder.getParentPart(nextSpan);
                                if(spanPart == other)
                                {
                                    // When both spans have content and share a part, the last
                                    // index of the after position is moved one further, e.g. 4
                                    // becomes 5.
                                    TreePosition after = ((ComplexOperation) operation).getAfterPosition();
                                    after = new TreePosition(after.getParent(), after.getPosition(after.length() - 1) + 1);
                                    ((ComplexOperation) operation).setAfterPosition(after);
                                }
                            }
                        }
                    }
                    else
                    {
                        // For delete, the skipped notes are moved first and the text range is
                        // deleted after; each step is executed as soon as it is added, so later
                        // steps see the earlier ones applied.
                        ComplexOperation complexOperation = new ComplexOperation(false);
                        complexOperation.execute(null);

                        operation = complexOperation;

                        if(notesList != null)
                        {
                            for(Element note_ : notesList)
                            {
                                // Each skipped note is moved in front of the first child of its
                                // top-level container so it is kept when the paragraphs are
                                // joined.
                                Element newParent = ElementFinder.getTopLevelContainer(note_);
                                AbstractElement firstOne = (AbstractElement)(newParent.getChildren()).get(0);

                                if(firstOne != null)
                                {
                                    Operation moveElement = getElementOperator().moveElement(new TreePosition(firstOne), note_);
                                    moveElement.execute(mDocument);
                                    complexOperation.addOperation(moveElement);
                                }
                            }
                        }

                        TreePosition start = new TreePosition(span, span.length(instance));
                        Operation deleteOperation = getElementOperator().delete(new TextSelection(start, new TreePosition(nextSpan, 0), backspace, instance, nextInstance));
                        deleteOperation.execute(mDocument);
                        complexOperation.addOperation(deleteOperation);

                        operation = complexOperation.unwind();

                        if(operation instanceof ComplexOperation)
                        {
                            TreePosition after = null;

                            // The caret ends at the start of the next span if it is still
                            // attached, otherwise at the end of the current span; if neither is
                            // attached no after position is set.
                            if (nextSpan.isAttached())
                            {
                                after = new TreePosition(nextSpan, 0);
                            }
                            else if (span.isAttached())
                            {
                                after = new TreePosition(span, span.length(instance));
                            }

                            if (after != null)
                            {
                                ((ComplexOperation)operation).setAfterPosition(after);
                            }
                        }
                    }
                }
                else
                {
                    int length = nextSpan.length(nextInstance);
                    // An empty span that is its own neighbour has nothing to delete.
                    if(span == nextSpan && length == 0)
                        return null;

                    TreePosition position = (backspace ? new TreePosition(nextSpan, length) : new TreePosition(nextSpan, 0));
                    // The caret is put at the end of the neighbour for backspace and at its start
                    // for delete, so the recursive call below deletes from there.
                    mCaret.setPosition(position);
                    // if the start span is empty we have to delete it
                    if(span.isEmpty(instance))
                    {
                        operation = new ComplexOperation(false);
                        operation.execute(null);

                        TreePosition afterDeletePosition;
                        Operation deleteSpanOperation = getElementOperator().deleteElementAndEmptyParent(
                                                                         position, span, instance);
                        deleteSpanOperation.execute(mDocument);
                        afterDeletePosition = (backspace ?  new TreePosition(nextSpan, nextSpan.length(nextInstance))
                                                        :  new TreePosition(nextSpan, 0));

                        mCaret.setPosition(afterDeletePosition);
                        Operation charDeleteOperation = getCharDeleteOperation(backspace, nextInstance);

                        TreePosition afterExecutePosition = null;
                        // The recursive result may already be executed; it is only executed here
                        // if it is not, and its after position is taken either way.
                        if (!charDeleteOperation.isExecuted())
                        {
                            afterExecutePosition = charDeleteOperation.execute(mDocument);
                        }
                        else
                        {
                            if (charDeleteOperation instanceof ComplexOperation)
                                afterExecutePosition = ((ComplexOperation) charDeleteOperation).getAfterPosition();

                            if (afterExecutePosition == null)
                                afterExecutePosition = charDeleteOperation.getPosition();
                        }

                        ((ComplexOperation)operation).setAfterPosition(afterExecutePosition);
                        ((ComplexOperation)operation).addOperation(deleteSpanOperation);
                        ((ComplexOperation)operation).addOperation(charDeleteOperation);
                    }
                    else
                    {
                        operation = getCharDeleteOperation(backspace, nextInstance);
                    }
                }
            }
        }
        catch(OperationFailedException e)
        {
            // Failures caused by insufficient rights are not reported; whatever operation was
            // built so far is returned.
            if(!(e.getCause() instanceof InsufficientRightsException))
            {
                showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
            }
        }

        if(operation instanceof ComplexOperation)
            operation = ((ComplexOperation)operation).unwind();

        return operation;
    }

    Operation getTextSelectionDeleteOperation()
    {

        // A selected image takes precedence over the text selection; its instance comes from the
        // caret's view position.
        if(mCaret.isImageSelected(mDocument))
        {
            TreePosition position = mCaret.getPosition();
            try
            {
                AbstractPartInstance instance = getPartInstance(mCaret.getViewPosition().resolve(mDocumentView));
                return getElementOperator().deleteImage(position, (Image) position.resolve(mDocument), instance);
            }
            catch(OperationFailedException e)
            {
                // Failure is only logged, and null is returned.
                mLogger.warn(e.getMessage(), e);
                return null;
            }
        }

        return getTextDeleteOperation(mTextSelectionHandler.getTextSelection());
    }

    /**
     * Returns null for a null selection or when deletion fails; the BaseContext is popped even on
     * failure.
     */
    protected Operation getTextDeleteOperation(final TextSelection selection)
    {
        if(null == selection)
            return null;

        Operation operation = null;
        try
        {
            pushBaseContext();

            operation = getElementOperator().delete(selection, mCaret.getPosition());

        }
        catch (OperationFailedException e)
        {
            mLogger.warn(e.getMessage(), e);
        }
        finally
        {
            ContextRegistry.getInstance().pop(BaseContext.class);
        }

        return operation;
    }


}
