package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Simple implementation of the selection strategy:
 * <dl>
 * <dt>Start selection at last position in table</dt><dd>If the end position is in a table and the start is not also inside the same table
 *     the end position is reset to the last position from the table in the same direction as the selection. This means that the
 *     layout table acts "atomic".</dd>
 * </dl>
 */
class SimpleSelectionStrategy extends AbstractSelectionStrategy {
    
    public static final String NAME = "SimpleSelectionStrategy";
    
    /**
     * Fixed width given to zero-width selections at the end of a line so that they stay visible.
     */
    private static final int EMPTY_LINE_SELECTION_WIDTH_MPT = 6000;
    
    /**
     * Creates the instance for the text selection handler.
     * 
     * @param handler the text selection handler
     */
    SimpleSelectionStrategy(TextSelectionHandler handler) {
        super(handler);
    }
 
    /**
     * Evaluates the selection from the result of the caret positioning. 
     */
    public void evaluateSelection(CaretPosition start, CaretPosition end, boolean forward, String regionName) {
        ElementSelectionViewInfo selectionInfo = null;
        // The end moved but is still in the last marked view. Only that view's info is recomputed,
        // with the end treated as the start and the direction reversed.
        if (!mSelectedViews.isEmpty() && end.getContentView().equals(mSelectedViews.get(mSelectedViews.size() - 1))) {
            
            selectionInfo = getSelectionViewInfo(end, start, (forward != true));
            getSelectionHandler().fireTextSelectionViewUpdated(selectionInfo);
        }
        else {
            // new or changed selection range
            ParentedView view = checkPreviousSelection(start.getContentView(), end.getContentView(), forward, regionName);
            SimpleSelectionVisitor visitor = new SimpleSelectionVisitor();
            // lastView is the view after the end view in the selection direction, so the loop
            // below also marks the end view itself.
            ParentedView lastView = visitor.findNextView(end.getContentView(), forward, regionName);
            // mark views
            do {
                boolean shouldContinue = true;
                if (start.getContentView().equals(view)) {
                    selectionInfo = getSelectionViewInfo(start, end, forward);
                }
                else if (end.getContentView().equals(view)) {
                    selectionInfo = getSelectionViewInfo(end, start, (forward != true));
                }
                else if (view instanceof TableView) {
                    // When the end lies inside this table, the table is treated as a whole:
                    // selectTable has already marked it, and marking stops here.
                    shouldContinue = selectTable((TableView) view, end.getContentView());
                    if (shouldContinue == false) {
                        break;
                    }
                }
                else {
                    selectionInfo = getInsideSelectionViewInfo(view);               
                }
                // add view
                if (selectionInfo != null) {
                    // Zero-width views are neither stored nor announced. This is why empty last
                    // lines get a fixed width further down.
                    if (selectionInfo.getWidth() > 0) {
                        mSelectedViews.add(view);
                        getSelectionHandler().fireTextSelectionViewAdded(selectionInfo);
                    }
                    // Reset so that a following table iteration does not add stale info from this
                    // pass.
                    selectionInfo = null;
                }

                // go next
                view = visitor.findNextView(view, forward, regionName);
                
            } while (!((start.getContentView().equals(end.getContentView()) || view == null) || view.equals(lastView)));
        }
    }
    
    /**
     * Checks the selection for removing previous selected views.
     * Two views are possible:
     * - the end of the table if the table was selected
     * - the end position of the view
     * Those two views are identified and if both are selected in the selection list, the selection list is reset to the last
     * selected view.
     * 
     * @param startView the start view of the current selection
     * @param endView the end view of the current selection
     * @return the last selected view
     */
    private ParentedView checkPreviousSelection(ContentView startView, ContentView endView, boolean forward, String regionName) {
        // With at most one marked view there is nothing to keep. Everything is cleared and marking
        // restarts at the start view.
        if (mSelectedViews.size() <= 1) {
            removeSelection();
            return startView;
        }
        SimpleSelectionVisitor visitor = new SimpleSelectionVisitor();
        ParentedView current = visitor.findNextView(startView, forward, regionName);
        // The second marked view must be the view that follows the start. Otherwise the old marks
        // came from another range and are all discarded.
        if (mSelectedViews.get(1).equals(current) == false) {
            // sub selection within views
            removeSelection();
            return startView;
        }
        TableView table = null;
        if (mHandler.getSelectionType(startView, endView) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            table = getEndTable(startView, endView);
        }
        
        // If the end view, or the table holding the end, is already marked, the selection shrank.
        // The list is cut back at that view, and marking resumes from it.
        if (mSelectedViews.contains(endView) || mSelectedViews.contains(table)) {
            removeSelection(mSelectedViews.indexOf(table == null ? endView : table));
            return table == null ? endView : table;
        } // no else 
        // Otherwise the selection grew, and marking resumes from the last marked view.
        current = mSelectedViews.get(mSelectedViews.size() - 1);
        removeSelection(mSelectedViews.indexOf(current));
        return current;
    }
    
    /**
     * When the start lies in a table, this returns the table directly nested in it that contains
     * the end view. In every other case, including an end that is not nested in the start's table,
     * it returns the end's top-level table.
     */
    private TableView getEndTable(ParentedView startView, ParentedView endView) {
        TableView startTable = ViewFinder.getParentTableView(startView);
        if (startTable != null) {
            
            TableView endTable = ViewFinder.getParentTableView(endView);
            while (endTable != null) {
                TableView result = endTable;
                endTable = ViewFinder.getParentTableView(endTable.getParent());
                if (endTable == startTable) {
                    return result;
                }
            }
        }
        return ViewFinder.getTopLevelTableView(endView);
    }
    
    /**
     * Gets the selection info for the selection in a (split) content view.
     * 
     * @param start the caret position in the content view to get the info for
     * @param end the other end of the selection
     * @param forward the selection direction
     * @return the selection info for the content view of the start position
     */
    private ElementSelectionViewInfo getSelectionViewInfo(CaretPosition start, CaretPosition end, boolean forward) {
        boolean rtl = start.getContentView().isRtl();
        // For right-to-left views the direction is flipped, so offsets and widths below are worked
        // out in visual left-to-right order.
        if (rtl) {
            forward = !forward;
        }
        int startOffset;
        int startMPT;
        int endOffset, widthMPT;
        if (forward) {
            startOffset = start.getOffset();
            startMPT = start.getOffsetMPT();
            if (start.getContentView() == end.getContentView()) {
                endOffset = end.getOffset();
                // Same view: the width runs between the two carets. For example, carets at 1200
                // and 4800 give a width of 3600.
                widthMPT = end.getOffsetMPT() - startMPT;
            }
            else {
                endOffset = start.getContentView().length(true);
                // The selection leaves this view, so it runs to the view's right edge. The width
                // is 0 when the caret already stands at the view's end.
                widthMPT = start.getOffset() == endOffset ? 0 : ViewPropertiesHandler.getSizeProperty(start.getContentView()).getX() - startMPT;
            }
        }
        else {
            
            endOffset = start.getOffset();
            if (start.getContentView() == end.getContentView()) {
                startOffset = end.getOffset();
                startMPT = end.getOffsetMPT();
            }
            else {
                // Moving backward into a view the selection continues from its left edge, offset
                // 0.
                startOffset = 0;
                startMPT = 0;
            }
            widthMPT = start.getOffsetMPT() - startMPT;
        }
        // A zero-width forward selection at the last child of a left-to-right line gets a fixed
        // width. Without it, the check in evaluateSelection would drop the view and the line end
        // would show no mark.
        if (!rtl && forward && widthMPT == 0 && start.getContentView().isLastChild()) {
            widthMPT = EMPTY_LINE_SELECTION_WIDTH_MPT; 
        }
        
        return new TextSelectionViewInfo(start.getContentView(), startMPT, widthMPT, startOffset, endOffset);
    }
    
    /**
     * Gets the selection info for views contained in a selection.
     * 
     * @param view the completely selected view
     * @return the selection info covering the whole view
     */
    private ElementSelectionViewInfo getInsideSelectionViewInfo(ParentedView view) {
        int startMPT = 0;
        int widthMPT = ViewPropertiesHandler.getSizeProperty(view).getX();
        if (view instanceof ContentView) {
            if (widthMPT == 0 && view.isLastChild()) {
                widthMPT = EMPTY_LINE_SELECTION_WIDTH_MPT; 
            }
            return new TextSelectionViewInfo((ContentView) view, startMPT, widthMPT);
        }
        return new ElementSelectionViewInfo<ParentedView>(view, startMPT, widthMPT);
    }
    
    /**
     * Checks the selected table for complete selection. If the table is only partly selected, the method returns false. Otherwise the
     * table is selected. 
     * 
     * @param tableView the selected table view
     * @param endView the content view at the end of the selection
     * @return <code>true</code> if the table is completely selected
     */
    private boolean selectTable(TableView tableView, ContentView endView) {
        boolean shouldContinue = true;
        TableView parent = ViewFinder.getParentTableView(endView);
        // Scans every enclosing table of the end view, so a table counts as holding the end even
        // through several nesting levels.
        while (parent != null) {
            if (parent == tableView) {
                shouldContinue = false;
                break;
            } // no else
            parent = ViewFinder.getParentTableView(parent.getParent());
        }
        // The table is marked at most once, whether or not the end lies inside it.
        if (mSelectedViews.contains(tableView) == false) {
            mSelectedViews.add(tableView);
            getSelectionHandler().fireTextSelectionViewAdded(getInsideSelectionViewInfo(tableView));
        }
        return shouldContinue;
    }      
    
    /**
     * Calculates the position to use when being in a table. Returns the last position of the layout table in forward
     * direction and the first valid position of the table otherwise.
     * 
     * @param tableView the table view
     * @param forward the direction
     * @return the caret position or <code>null</code> if no content view was found
     */
    private CaretPosition getLastPositionInTable(TableView tableView, boolean forward) {
        Controller controller = mHandler.getController();
        ContentView view;
     
        TableView currentTableView = tableView;
        // use a possible footer in forward direction
        ParentedView currentChild = currentTableView.getChild(forward ? currentTableView.getChildCount() - 1 : 0);           
        RowView currentRowView = null;
        if (currentChild instanceof HeaderFooterView) {
            currentRowView = (RowView) ((HeaderFooterView) currentChild).getChild(
                    forward ? ((HeaderFooterView) currentChild).getChildCount() - 1 : 0);
        }
        else {
            currentRowView = (RowView) currentChild;
        }
        // Integer.MAX_VALUE asks for the very end of the row's content, and 0 for its start.
        int offset = forward ? Integer.MAX_VALUE : 0;
        view = ViewFinder.findContentView(currentRowView, offset, offset, true);
        // Forward only: if the row as a whole yields no content view, its cells are tried from
        // right to left.
        if (view == null && forward) {
            int i = currentRowView.getChildCount() - 1;
            while (view == null && i >= 0) {
                view = ViewFinder.findContentView((BoxView) currentRowView.getChild(i), offset, offset, true);
                i --;
            }
        }
        if (view != null) {
            return controller.calculateCaretPosition(view, offset);
        }
        // no else
        return null;
    }
    
    /**
     * Continues the selection. That means the full selection is reevaluated for the end position changed by the handling of a
     * selection covering one or several tables.
     * 
     * @param initial the initial position (start of initial selection)
     * @param initialCaret initial caret position
     * @param end the new end position
     * @param next the new caret position for the end position
     */
    public void continueInSelection(TreePosition initial, CaretPosition initialCaret, TreePosition end, CaretPosition next) {
        
        Controller controller = mHandler.getController();
        // The direction is taken from the new end's tree position compared with the current caret
        // position.
        boolean down = end.compareTo(controller.getCaret().getPosition()) > 0;
        boolean forward = mHandler.getSelectionDirection(initialCaret, next);
        ContentView startView = initialCaret.getContentView();
        ContentView endView = next.getContentView();
        AbstractPartInstance startInstance = controller.getPartInstance(startView);
        AbstractPartInstance endInstance = controller.getPartInstance(endView);
            
        if (mHandler.getSelectionType(startView, endView) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            // The end jumps to the table edge or past the table. A null result leaves the
            // selection unchanged.
            next = getNextCaretPosition(startView, endView, down);
            if (next == null) {
                return;
            }
            endInstance = controller.getPartInstance(next.getContentView());
            end = mHandler.getController().calculateTreePosition(next);
        }
        // TextSelection always receives its positions in document order, so a backward selection
        // swaps both the positions and the instances.
        if (forward) {
            mHandler.handleTextSelection(new TextSelection(initial, end, forward, startInstance, endInstance), next);
        }
        else {
            mHandler.handleTextSelection(new TextSelection(end, initial, forward, endInstance, startInstance), next); 
        }
    }    
    
    /**
     * Gets the next caret position used in a selection that has a part in a table.
     * 
     * @param startView the content view the selection started in
     * @param tableChild  the content view of the current end of the selection (must be inside a table)
     * @param down if the selection is changed in downward direction
     * @return the new caret position
     */
    private CaretPosition getNextCaretPosition(ContentView startView, ContentView tableChild, boolean down) {
        Controller controller = mHandler.getController();
        Caret caret = controller.getCaret();
        // Assumes at least one marked view; on an empty list this get throws.
        ParentedView lastSelected = mSelectedViews.get(mSelectedViews.size() - 1);
        if (lastSelected instanceof TableView) {
            TableView parentTable = ViewFinder.getTopLevelTableView(tableChild);
            Controller.ElementInfo currentInfo = controller.getElementInfo(parentTable);
            Controller.ElementInfo selectedInfo = controller.getElementInfo(lastSelected);
            // Tables are compared by their element info rather than by view identity.
            if (currentInfo.equals(selectedInfo)) {
                // same table, just return the last/first position
                CaretPosition last = getLastPositionInTable(parentTable, down);
                if (last == null) {
                    return null;
                }
                    
                // special case: next position outside have been inside the table
                ParentedView line = ViewFinder.findNextLineElement(last.getContentView(), down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, caret.getInitialOffset());
                if (line != null) {
                    if (ViewFinder.isInsideTable(line)) {
                        return getLastPositionInTable(ViewFinder.getTopLevelTableView(line), down);
                    }
                    else {
                        // outside a table, return the next outside position
                        int offset = caret.getInitialOffset() - ViewPropertiesHandler.getAbsoluteLeft(line);
                        ContentView view = ViewFinder.findContentView((BoxView) line, offset, 0, true);
                        return controller.calculateCaretPosition(view, caret.getInitialOffset() - ViewPropertiesHandler.getAbsoluteLeft(view));
                    }
                }
                // no else
                // no next line, nothing more to select
                return null;
            }
        }

        // in any other case return the table
        return getLastPositionInTable(getEndTable(startView, tableChild), down);
    }
    

    /**
     * Handles a text selection. Will re-adjust the selection for selected tables.
     * 
     * @param start the start of the text selection
     * @param end the end of the text selection
     */
    public void handleSelection(CaretPosition start, CaretPosition end) {
        Controller controller = mHandler.getController();
        boolean forward = mHandler.getSelectionDirection(start, end);
        // Boundary carets are moved into the neighbouring view: the start uses the selection
        // direction, the end the opposite one.
        start = checkCaretPosition(start, forward);
        end = checkCaretPosition(end, !forward);
        
        if (mHandler.getSelectionType(start.getContentView(), end.getContentView()) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            // update selection of layout table (table must be completely selected)
            // special case: footers and headers in header/footer region act atomar
            RowView row = ViewFinder.getParentView(start.getContentView(), RowView.class);
            // Within header or footer rows the selection collapses to its start, so such rows
            // behave atomically.
            if (row != null && row.isHeaderOrFooter()) {
               end = start; 
            }
            else {
                // The end snaps to the edge of the table that holds it. If that table has no
                // content view, the selection is cleared.
                end = getLastPositionInTable(getEndTable(start.getContentView(), end.getContentView()), forward);
                if (end == null) {
                    // nothing to select
                    mHandler.clearTextSelection();
                    return;
                }
            }
        }
        TreePosition startPosition = controller.calculateTreePosition(start);
        TreePosition endPosition = controller.calculateTreePosition(end);
        AbstractPartInstance startInstance = controller.getPartInstance(start.getContentView());
        AbstractPartInstance endInstance = controller.getPartInstance(end.getContentView());
        if (forward) {
            mHandler.handleTextSelection(new TextSelection(startPosition, endPosition, true, startInstance, endInstance), end);
        }
        else {
            mHandler.handleTextSelection(new TextSelection(endPosition, startPosition, false, endInstance, startInstance), end);
        }
    }
    
    /**
     * Checks the caret position for containing position at text boundaries.
     * If the caret position is at a reading direction end of the current content view, the possible next content view with the same position in the element tree
     * is returned. That way a possible split of the span is included in the search for the given tree position.
     * 
     * @param position the position to check
     * @param start if the caret given is the start position in the selection
     * @return the original or the changed caret position depending on the start flag and the given caret position
     */
    private CaretPosition checkCaretPosition(CaretPosition position, boolean start) {
        // check for start position
        ContentView view = position.getContentView();
        // A start caret is checked at its view's reading-direction end, and an end caret at the
        // reading-direction start.
        int limit = start ? view.getReadingDirectionEndOffset() : view.getReadingDirectionStartOffset();
        if (position.getOffset() == limit) {
            view = ViewFinder.findNextView(view.getParent(), view, start);
            // The caret moves only into a directly neighbouring view that is not formatter-based,
            // so a split span is treated as one run of text.
            if (view != null && ParentedView.neighbours(position.getContentView(), view) && view.isFormatterBasedContent() == false) {
                int offset = 0, offsetMPT = 0;
                // An end caret is placed at the very end of the previous view, with its width
                // measured from 0.
                if (start == false) {
                    offset = view.length(true);
                    offsetMPT = mHandler.getController().calculateStringWidth(view, 0, offset);
                }
                return new CaretPosition(view, offset, offsetMPT);
            }
        }
        // no else
        return position;
    }
    
    /**
     * Gets the list of content views in the current selection.
     * 
     * @return the list of content views in the current selection. An empty list is returned if there is no current selection. The returned
     *         list is never <code>null</code>.
     */
    public List<ContentView> getSelectedContentViews() {
        List<ContentView> viewList = new ArrayList<ContentView>();
        ContentView next;
        for (ParentedView view : mSelectedViews) {
            if (view instanceof ContentView) {
                viewList.add((ContentView) view);
            }
            else if (view instanceof TableView) {
                // we need to collect all content views in the table
                next = ViewFinder.findContentView((TableView) view, 0, 0, false);
                while (next != null) {
                    viewList.add(next);
                    next = ViewFinder.findNextView(view, next, true);
                }
            }
        }
        return viewList;
    }
    
    /**
     * Gets the list of {@link Par} elements referenced by the current selections. The selections are stored as {@link TreePosition} in the selection.
     * 
     * @param selection the current text selection
     * 
     * @return the list of {@link Par} DOM elements used in the selection. The list returned is never <code>null</code>.
     */
    public List<Par> getSelectedPars(TextSelection selection) {
        Controller controller = mHandler.getController();
        List<Par> parList = new ArrayList<Par>();
        // get the start element
        Element startPosition = selection.getStartPosition().resolve(controller.getDocument());
        Par current = ElementFinder.getParentElement(startPosition, Par.class);
        // The start lies outside any Par, so the first Par found from it is used.
        if (current == null) {
            current = ElementFinder.findFirstDomElement(startPosition, Par.class);
        }
        Element endPosition = selection.getEndPosition().resolve(controller.getDocument());
        Par end = ElementFinder.getParentElement(endPosition, Par.class);
        boolean endInclusive = true;
        // When the end lies outside any Par, the first Par found from it bounds the list but is
        // not included.
        if (end == null) {
            endInclusive = false;
            end = ElementFinder.findFirstDomElement(endPosition, Par.class);
        }
        // Without an end Par the list stays empty.
        if (end != null) {
            while (current != null && !current.equals(end)) {
                parList.add(current);
                current = ElementFinder.findNextElement(current, true);
            }
            if (endInclusive) {
                parList.add(end);
            } // no else
        }
    
        return parList;
    }
    
    /**
     * Gets the list of spans selected by the given selection. The spans are those elements found between the start and the end position!
     * 
     * @param selection a TextSelection object, used as model for the selection. 
     * @param complete if <code>true</code> then the spans at the edges of the selection are only included if the complete span is selected. Otherwise
     *                 also the partly selected span are included in the list.
     * 
     * @return a list of spans selected within the given text selection. All spans are added to the list that have at least one sign inside the selection.
     *         The returned list is never <code>null</code>.
     */
    public List<Span> getSelectedSpans(TextSelection selection, boolean complete) {
        SelectedSpanVisitor visitor = complete ? new CompletelySelectedSpanVisitor(selection) : new SelectedSpanVisitor(selection);
        List<Par> parList = getSelectedPars(selection);
        for (int i = 0; i < parList.size(); i++) {
            Par par = parList.get(i);
            // Only paragraphs strictly between the first and the last are taken whole. The first
            // and last are checked span by span, and so is a single paragraph.
            boolean selectAll = (i > 0 && i < (parList.size() - 1));
            if (par.hasTranslations()) {
                TreePosition position = (i == 0) ? selection.getStartPosition() : selection.getEndPosition();
                AbstractPartInstance instance = (i == 0) ? selection.getStartPositionInstance() : selection.getEndPositionInstance();
                // Middle paragraphs pass no position, so their language comes from the paragraph
                // and instance alone.
                Language language = getLanguage(selectAll ? null : position, par, instance);
                // Push and pop are both guarded by hasTranslations, so the two must keep the same
                // condition.
                ContextRegistry.getInstance().push(TranslationLanguageContext.class, new TranslationLanguageContext(language));
            }
            
            try {
                visitor.handlePar(par, selectAll);                
            }
            catch (DOMVisitorException e) {
                // A failure in one paragraph is logged, and collecting goes on with the next.
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
            finally {
                // the context registry must always be popped if something has been pushed before
                if (par.hasTranslations()) {
                    ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
                } // no else
            }
        }
        return visitor.getResult();
   
    }
    
    private Language getLanguage(TreePosition position, Par par, AbstractPartInstance instance) {
        Language language = null;
        Element element = (position == null) ? null : position.resolve(par);
        if (element instanceof Span) {
            ParElement spanParent = ((Span) element).getSpanParent();
            // A span outside a Translation has no language.
            if (spanParent instanceof Translation == false) {
                return Language.NONE;
            }
            language = ((Translation) spanParent).getLanguage();
        }
        else {
            language = ElementFinder.getElementLanguage(par, instance);
        }
        // The result is never null; NONE replaces a missing language.
        return (language == null) ? Language.NONE : language;
    }
    
    /**
     * Gets the name of the class.
     * 
     * @return the name of the class
     */
    public String name() {
        return NAME;
    }
    
    /**
     * Visitor for getting the next view in a specified direction. This visitor supports the path through the view tree to handle
     * caret visibility with possible hidden elements on the way.
     * 
     */
    private static class SimpleSelectionVisitor extends ViewVisitorAdapter implements ViewVisitor {
        
        private ParentedView mRoot;
        
        private boolean mRootVisited;

        private ParentedView mOriginal;
        
        private ParentedView mPrevious;
        
        private ParentedView mResult;
        
        private ParentedView mLastEditable;
        
        private boolean mStaticContainer;
        
        private boolean mForward;
        
        private boolean mSkipNextView;
        
        private String mTargetRegionName;
        
        public ParentedView findNextView(ParentedView original, boolean forward, String regionName) {
           
            mOriginal = original;
            mRoot = original;
            mRootVisited = false;
            mForward = forward;
            mSkipNextView = false;
            mLastEditable = null;
            mPrevious = null;
            mResult = null;
            // Repeated containers are entered only when the original itself lies in a repeated
            // top-level container (see visitContainerStart).
            mStaticContainer = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(original));
            mTargetRegionName = regionName;
            
            ParentedView start = original;
            // Every search starts from the document root. The original must have a DocumentView
            // ancestor, or this loop runs off the top of the tree.
            while (!(start instanceof DocumentView)) {
                start = start.getParent();
            }
            start.accept(this, Collections.singletonMap("FOLLOW_READING_DIRECTION", Boolean.TRUE));
            return mResult;
        }
        
        private ViewVisitorResult checkElement(ParentedView element) {
            // mRootVisited becomes true once the walk reaches the original. visitTableStart uses
            // it to decide whether to enter tables.
            if (mRoot.equals(element)) {
               mRootVisited = true; 
            }
            if (mForward) {
                // Moving forward, the result is the first element visited right after the
                // original. Formatter-based content (such as a forced line break) is passed over
                // by making it the new original, so the next real element is returned.
                if (mOriginal.equals(mPrevious)) {
                    if (element instanceof ContentView && ((ContentView) element).isFormatterBasedContent()) {
                        // check next element (forced line break mainly)
                        mOriginal = element;
                    }
                    else {
                        mResult = element;
                        return ViewVisitorResult.ABORT;
                    }
                }
            }
            else if (mOriginal.equals(element)) {
                // When the original sits inside the table just visited, the table is not returned
                // as the view before its own content. The walk goes on into the table instead, and
                // mPrevious is left unchanged.
                if (mPrevious instanceof TableView && ViewFinder.getParentTableView(element) == mPrevious) {
                    // iterate into the table in reverse order
                    return ViewVisitorResult.CONTINUE;
                }
                mResult = mPrevious instanceof ContentView && ((ContentView) mPrevious).isFormatterBasedContent() ? mLastEditable : mPrevious;
                return ViewVisitorResult.ABORT;
            }
            mPrevious = element;
            return ViewVisitorResult.CONTINUE;
        }
        
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            if (mSkipNextView) {
                mSkipNextView = false;
                return ViewVisitorResult.CONTINUE;
            }
            ViewVisitorResult result = checkElement(element);
            checkEditable(element);
            return result;
        }
        
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
            if (element instanceof TabSymbolView && ((TabSymbolView) element).getUnderlineStyle() != UnderlineStyle.DEFAULT) {
                // next view must not be selected when moving from or to the tab
                mSkipNextView = true;
            }
            ViewVisitorResult result = checkElement(element);
            checkEditable(element);           
            return result;
        }
        
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            ViewVisitorResult result = checkElement(element);
            checkEditable(element);           
            return result;
        }
        
        /**
         * Remembers the view as last editable element if it is a table or a content view that is not formatter based.
         * 
         * @param element the element
         */
        private void checkEditable(ParentedView element) {
            if (element instanceof TableView ||
                    (element instanceof ContentView && !((ContentView) element).isFormatterBasedContent())) {
                mLastEditable = element;
            }
        }
        
        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            ViewVisitorResult result = checkElement(element);
            if (result == ViewVisitorResult.ABORT) {
                return ViewVisitorResult.ABORT;
            }
            if (ViewFinder.isInsideTable(mOriginal)) {
                // if inside a table, we enter when moving forward before the root was visited or when the selected table cell is not the same as the current
                if ((mForward && !mRootVisited) || (!mForward && ViewFinder.getParentCellView(mOriginal) != ViewFinder.getParentCellView(element))) {
                    return ViewVisitorResult.CONTINUE;
                }
            } // no else, leaving the table
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        
        public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult) {
            // Tables count as editable here, at their end, so a backward step that lands on
            // formatter content can fall back to a preceding table.
            checkEditable(element);
            // children were skipped, continue with the next view
            if (currentResult == ViewVisitorResult.SKIP_CHILDREN) {
                return ViewVisitorResult.CONTINUE;
            }
            // no else
            return super.visitTableEnd(element, currentResult);
        }

        public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult) {
            // Leaving the cell that holds the original aborts the walk. A step inside a cell never
            // crosses out of it, and mResult may stay null, which ends the marking loop in
            // evaluateSelection.
            if (element == ViewFinder.getParentCellView(mOriginal)) {
                return ViewVisitorResult.ABORT;
            }
            // no else
            return super.visitCellEnd(element, currentResult);
        }
        
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            // special case: inline image in the text flow
            if (((ImageBoxView) element.getParent()).isInlineImage()) {
                return checkElement(new InlineObjectView(element));
            }
            // no else
            return checkElement(element);           
        }
        
        /**
         * A repeated container is entered only when the original view is inside a repeated container.
         * 
         * @param element the element for which the visitor method has been fired
         * @param userData a user data object
         * @return the visitor result
         */
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {

            if (mStaticContainer == false && ViewPropertiesHandler.isRepeatedContainer(element)) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            else if (Boolean.TRUE.equals(element.getProperty(InlineFieldProperties.LABEL_CONTAINER)) && element != ViewFinder.getLabelContainer(mOriginal)) {
                // label container outside the view path, skip it
                return ViewVisitorResult.SKIP_CHILDREN;
            }
            return super.visitContainerStart(element, userData);
        }
        
        /**
         * The region is only entered when its name matches the target region name.
         * 
         * @param element the element for which the visitor method has been fired
         * @param userData a user data object
         * @return the visitor result
         */
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
            String regionName = ViewPropertiesHandler.getName(element);
            if (Utils.nullEqual(regionName, mTargetRegionName)) {
                return super.visitRegionStart(element, userData);
            }
            // do not enter
            return ViewVisitorResult.SKIP_CHILDREN;
        }

    }
    
    /**
     * A SpanVisitor that collects all spans in a selection. Using a part instance path this visitor will also collect spans in links or
     * variables.
     */
    private static class SelectedSpanVisitor extends DOMVisitorAdapter {
        
        private final TextSelection mTextSelection;
        
        private final List<Span> mResult = new ArrayList<Span>();
        
        private boolean mAll = false;
        
        SelectedSpanVisitor(TextSelection selection) {
            super(true, getInitialPath(selection.getStartPositionInstance()));
            mTextSelection = selection;
        }
        
        private void handlePar(Par par, boolean all) throws DOMVisitorException {
            try {
                mAll = all;
                par.accept(this, null);
            }
            finally {
                // Reset in finally so that a failing visit does not leave whole-paragraph mode
                // switched on.
                mAll = false;
            }
        }
        
        /**
         * The start path climbs out of nested paragraph part instances to the first enclosing
         * instance that is not one.
         */
        private static PartInstancePath getInitialPath(AbstractPartInstance current) {
            while (current instanceof ParPartInstance) {
                current = (AbstractPartInstance) current.getParent();
            }
            return new PartInstancePath(current);
           
        }
        
        @Override
        protected boolean isVisitPartInstance(AbstractPartInstance instance, AbstractPart element, AbstractPartInstance currentInstance) {
            // Only visible instances of the visited part are entered.
            return instance.isVisible() && instance.getPart() == element;
        }
        
        List<Span> getResult() {
            return mResult;
        }

        /**
         * Finds selected spans within a paragraph selection.
         * 
         * @param element the span to check for selection
         * @param userData the userdata (is ignored)
         * @return the action to take
         * @throws DOMVisitorException if visiting fails
         */
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            // The contains check keeps a span from being listed twice.
            if (!mResult.contains(element) && (mAll || isSelected(element, mTextSelection))) {
                mResult.add(element);
            }
            return DOMVisitorResult.CONTINUE;
        }
        
        /**
         * Checks for element if it is within the selection. May be overridden.
         * 
         * @param element the element to check
         * @param selection the text selection
         * @return <code>true</code> if the element is selected 
         */
        protected boolean isSelected(Span element, TextSelection selection) {
            TreePosition spanPositionStart = new TreePosition(element);
            TreePosition spanPositionEnd = new TreePosition(element, element.length(getCurrentInstance()));
            
            // Both comparisons are inclusive, so a span that only touches a selection boundary is
            // included.
            return (spanPositionStart.compareTo(selection.getEndPosition()) <= 0 && spanPositionEnd.compareTo(selection.getStartPosition()) >= 0);
        } 
        
        public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }
        
        public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }
        
        public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }
        
        public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }
        
        protected DOMVisitorResult visitInlineField(AbstractInlineField field) throws DOMVisitorException {
            if (isSelected(field, mTextSelection)) {
                // A selected field contributes every span inside it, regardless of where the
                // selection ends within the field.
                field.accept(new DOMVisitorAdapter() {
                    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
                        mResult.add(element);
                        return super.visitSpanStart(element, userData);
                    }
                }, null);
            }
            // never enter the inline field
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        
        protected boolean isSelected(AbstractInlineField field, TextSelection selection) {
            // the field counts as selected if its start position lies inside the selection
            Span span = (Span) field.getParent();
            int offset = span.getItemTextStartPosition(field, getCurrentInstance());
            TreePosition position = new TreePosition(span, offset);
            // A field starting exactly at the selection end does not count.
            return selection.isInside(position) && !position.equals(selection.getEndPosition());
        }
    }
    
    /**
     * A SpanVisitor that collects only completely selected spans within a paragraph selection.
     */
    private static class CompletelySelectedSpanVisitor extends SelectedSpanVisitor {
        
        CompletelySelectedSpanVisitor(TextSelection selection) {
            super(selection);
        }
        
        protected boolean isSelected(Span element, TextSelection selection) {
            TreePosition position = new TreePosition(element);
            boolean startInside = selection.isInside(position);
            boolean endInside = selection.isInside(new TreePosition(element, element.length(getCurrentInstance())));
            
            if (startInside && endInside) {
                return true; // completely inside
            }
            // span is added if the items outside the selection boundaries are empty
            return isSelectedWithData(element, selection, position, startInside, endInside);
            
        }
        
        private boolean isSelectedWithData(Span element, TextSelection selection, TreePosition position, boolean startInside, boolean endInside) {
            
           // The span begins before the start yet holds the start position. It still counts if
           // every item up to the start is empty, or if the item at the start is the Data of a
           // field.
           if (!startInside && position.equalElement(selection.getStartPosition())) {
               // check for empty items, they may be at the same offset
               // loop through the items up to the start offset to check if they are empty
                
                Span.CharPosition charPosition = element.getCharPosition(selection.getStartPosition().getOffset(), false, selection.getStartPositionInstance(), null);
                
                for (int i = 0; i <= charPosition.getItemIndex(); i++) {
                    SpanItem item = element.getItems().get(i);
                    if (item.length(selection.getStartPositionInstance(), element.getStyle().getLanguage()) == 0) {
                        continue; // empty
                    }
                    if (i == charPosition.getItemIndex() && item instanceof Data) {
                        continue; // last position is on the Data of a field
                    } // no else
                    return false;
                }
                
                // When the end is inside as well, the leading check is enough.
                if (endInside) {
                    return true;
                }
                // else, check after end
           }
           // The span reaches past the end yet holds the end position. It counts only if all items
           // from the end onward are empty, apart from field Data at the end itself.
           if (!endInside && position.equalElement(selection.getEndPosition())) {

               // check for empty items, they may be at the same offset
               // loop through the items from the end offset to check if they are empty
                
                Span.CharPosition charPosition = element.getCharPosition(selection.getEndPosition().getOffset(), false, selection.getEndPositionInstance(), null);
                
                for (int i = charPosition.getItemIndex(); i < element.getItemCount(); i++) {
                    SpanItem item = element.getItems().get(i);
                    if (item.length(selection.getEndPositionInstance(), element.getStyle().getLanguage()) == 0) {
                        continue; // empty
                    }
                    if (i == charPosition.getItemIndex() && item instanceof Data) {
                        continue; // first position is the Data of a field
                    } // no else
                    return false;
                }
                // all elements are empty
                return true;
           }
           // A span that crosses a boundary without holding that boundary's position is not
           // completely selected.
           return false;
        }
    }
    
}
