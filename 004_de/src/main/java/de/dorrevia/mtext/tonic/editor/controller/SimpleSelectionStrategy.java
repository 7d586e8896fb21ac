/*
 * Computes the visible text selection over a rendered view tree and maps a selection back to the
 * document's paragraphs and spans. handleSelection and continueInSelection normalise caret
 * positions, snapping carets that leave a table to a row at the table's edge, then pass an ordered
 * TextSelection to the selection handler. evaluateSelection walks the views between two carets
 * with SimpleSelectionVisitor, keeps them in the inherited mSelectedViews list and fires added or
 * updated events. That list persists between calls, so a growing or shrinking selection is
 * re-evaluated only from the point where it changed. getSelectedPars and getSelectedSpans resolve
 * the tree positions in the document and collect overlapping or fully covered spans with
 * SelectedSpanVisitor or CompletelySelectedSpanVisitor.
 */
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
 * Simple strategy for handling selections. The following cases are handled:
 * <ul>
 * <li>Start element and end element are located in the same content element (either inside the same table cell or outside a table)</li>
 * <li>Start and end element are inside different cells of the same table</li>
 * <li>Start element is in a content element which is located before a table which is followed by the content element of the end element.</li>
 * <li>Start and end element are located in different tables or at least one is located at top level</li>
 * </ul>
 * The selection is calculated in the following way:<br>
 * All view elements located between start element and end element are processed - depending on start and end position, the start
 * element or end element as well as white spaces may be only partly included in the selection.<br>
 * In case the processed element is a table element, all complete table elements starting with the start table element up to and including
 * the end table element are handled.<br>
 * For most cases the last element of the text selection does not match the end position of the selection. The end position of the selection
 * is handled separately, the last element is only needed for the special case the selection direction has changed. As described above depending
 * on the direction the last element has a special interpretation for calculating the first table in case the last element is a table element.
 * So for most operations on the selection the last element should not be used, it is more related to the internal calculation of the selection
 * elements. <br>
 * Start and end position of the selection are stored as tree positions.
 *
 */
class SimpleSelectionStrategy extends AbstractSelectionStrategy {
    /**
     * Identifier returned by name().
     */
    public static final String NAME = "SimpleSelectionStrategy";
    /**
     * Width given to a zero-width segment when it is the last child view, so an empty line still
     * shows a highlight; used by both getSelectionViewInfo and getInsideSelectionViewInfo.
     */
    private static final int EMPTY_LINE_SELECTION_WIDTH_MPT = 6000;

    /**
     * Constructor.
     *
     * @param handler the parent selection handler
     */
    SimpleSelectionStrategy(TextSelectionHandler handler) {
        super(handler);
    }

    /**
     * When the end caret is still in the last view already selected, only that view's segment is
     * recomputed and an update event is fired. Otherwise checkPreviousSelection trims the stored
     * list and returns the view to resume from, and the loop then steps view by view in selection
     * direction. It stops at the view after the end view, when the visitor finds nothing, or after
     * one pass when start and end share a view.
     */
    @Override
    public void evaluateSelection(CaretPosition start, CaretPosition end, boolean forward, String regionName) {
        ElementSelectionViewInfo selectionInfo = null;

        // Entered on a first evaluation or whenever the end caret has moved into a different view
        // than the last stored one.
        if (mSelectedViews.isEmpty() || !end.getContentView().equals(mSelectedViews.get(mSelectedViews.size() - 1))) {
            ParentedView view = checkPreviousSelection(start.getContentView(), end.getContentView(), forward, regionName);

            SimpleSelectionVisitor visitor = new SimpleSelectionVisitor();
            // Marker one step past the end view; the loop condition stops before processing it.
            ParentedView lastView = visitor.findNextView(end.getContentView(), forward, regionName);
            do {
                // The start view is only partly selected, from the start caret onward in selection
                // direction.
                if (start.getContentView().equals(view)) {
                    selectionInfo = getSelectionViewInfo(start, end, forward);
                } else if (end.getContentView().equals(view)) {
                    // For the end view the carets and direction are swapped, so the segment runs
                    // from the end caret back towards the start side of that view.
                    selectionInfo = getSelectionViewInfo(end, start, !forward);
                } else if (view instanceof TableView) {
                    // A table is added as a single unit. When the end view lies inside it, at any
                    // nesting depth, the table already covers the rest of the selection and the
                    // loop ends.
                    boolean doContinue = selectTable((TableView) view, end.getContentView());
                    if (!doContinue) {
                        break;
                    }
                } else {
                    // Views strictly between start and end are selected across their full width.
                    selectionInfo = getInsideSelectionViewInfo(view);
                }

                if (selectionInfo != null) {
                    // Zero-width segments are not stored and fire no event, for example a start
                    // caret sitting exactly at the end of its view.
                    if (selectionInfo.getWidth() > 0) {
                        mSelectedViews.add(view);
                        getSelectionHandler().fireTextSelectionViewAdded(selectionInfo);
                    }
                    // Reset so that a following table iteration, which sets no info, does not add
                    // this view a second time.
                    selectionInfo = null;
                }

                view = visitor.findNextView(view, forward, regionName);
            } while (!start.getContentView().equals(end.getContentView()) && view != null && !view.equals(lastView));
        } else {
            // Only the end segment changes here; the stored list stays as it is.
            selectionInfo = getSelectionViewInfo(end, start, !forward);

            getSelectionHandler().fireTextSelectionViewUpdated(selectionInfo);
        }
    }

    /**
     * Returns the view from which evaluateSelection must restart, and calls removeSelection on the
     * stored list before returning. With at most one stored view, or when the second stored view
     * is not the view after the start, the old selection came from another anchor and is dropped
     * entirely, so the restart is at the start view. Otherwise the restart point is the end view,
     * its representing table, or the last stored view.
     */
    private ParentedView checkPreviousSelection(ContentView startView, ContentView endView, boolean forward, String regionName) {
        if (mSelectedViews.size() <= 1) {
            removeSelection();
            return startView;
        }

        SimpleSelectionVisitor visitor = new SimpleSelectionVisitor();
        ParentedView current = visitor.findNextView(startView, forward, regionName);
        if (!mSelectedViews.get(1).equals(current)) {
            removeSelection();
            return startView;
        }

        TableView table = null;
        // For a selection that ends beyond a table, that end is represented by a table rather than
        // by the end content view.
        if (mHandler.getSelectionType(startView, endView) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            table = getEndTable(startView, endView);
        }

        // Neither the end view nor its table is stored yet, so the selection has grown. Only the
        // old last entry, which may have been partly selected, is dropped and evaluated again.
        if (!mSelectedViews.contains(endView) && !mSelectedViews.contains(table)) {
            // The content element is not part of the previous selection. In this case we have to skip the
            // last element of the current selection. This needs to be removed.
            current = mSelectedViews.get(mSelectedViews.size() - 1);
            removeSelection(mSelectedViews.indexOf(current));
            return current;
        }

        // The end, or its table, is already stored, so the selection has shrunk back to it;
        // evaluation restarts at that entry.
        removeSelection(mSelectedViews.indexOf(table == null ? endView : table));
        return table == null ? endView : table;
    }

    /**
     * Picks the table that stands for the end side of a table-end selection. If the start view is
     * outside any table, this is the end view's outermost table. Otherwise it walks the end view's
     * enclosing tables outward and returns the one whose own parent table is the start's table.
     * Example: start in table T, end in table N nested in table M, which sits inside T; the walk
     * yields M. If the walk reaches no table before meeting T, the end's top-level table is
     * returned.
     */
    private TableView getEndTable(ParentedView startView, ParentedView endView) {
        TableView startTable = ViewFinder.getParentTableView(startView);
        if (startTable != null) {
            TableView endTable = ViewFinder.getParentTableView(endView);
            TableView result;

            do {
                if (endTable == null) { // endView is located before startView which is inside a table
                    return ViewFinder.getTopLevelTableView(endView);
                }

                result = endTable;
                endTable = ViewFinder.getParentTableView(endTable.getParent());
            } while (endTable != startTable);

            return result;
        }

        return ViewFinder.getTopLevelTableView(endView);
    }

    /**
     * Builds the highlighted segment for the view of the caret passed as start; the other caret
     * matters only when it lies in the same view. In a forward segment the start caret begins the
     * range, which runs to the other caret or to the view's full length and width. In a backward
     * segment the start caret ends the range, which begins at the other caret or at offset 0.
     * Example: forward, same view, carets at 1000 and 4000 MPT give startMPT 1000 and width 3000.
     */
    private ElementSelectionViewInfo getSelectionViewInfo(CaretPosition start, CaretPosition end, boolean forward) {
        boolean rtl = start.getContentView().isRtl();
        // In right-to-left views the visual direction is the opposite of the logical one, so the
        // branch choice is inverted.
        if (rtl) {
            forward = !forward;
        }

        int startOffset, startMPT, endOffset, widthMPT;
        if (forward) {
            startOffset = start.getOffset();
            startMPT = start.getOffsetMPT();
            if (start.getContentView() == end.getContentView()) {
                endOffset = end.getOffset();
                widthMPT = end.getOffsetMPT() - startMPT;
            } else {
                endOffset = start.getContentView().length(true);
                // A start caret already at the view's end leaves nothing to highlight in this
                // view.
                widthMPT = (start.getOffset() == endOffset) ? 0
                        : ViewPropertiesHandler.getSizeProperty(start.getContentView()).getX() - startMPT;
            }
        } else {
            endOffset = start.getOffset();
            if (start.getContentView() == end.getContentView()) {
                startOffset = end.getOffset();
                startMPT = end.getOffsetMPT();
            } else {
                startOffset = 0;
                startMPT = 0;
            }

            // Example: backward into a different view with the caret at 2500 MPT gives startMPT 0
            // and width 2500.
            widthMPT = start.getOffsetMPT() - startMPT;
        }

        // Applies only to forward left-to-right segments; with width 0 on a last child, for
        // example an empty line, the fixed width is used instead.
        if (!rtl && forward && widthMPT == 0 && start.getContentView().isLastChild()) {
            // Special case -> empty line selected -> add some selection width
            widthMPT = EMPTY_LINE_SELECTION_WIDTH_MPT;
        }


        return new TextSelectionViewInfo(start.getContentView(), startMPT, widthMPT, startOffset, endOffset);
    }

    /**
     * Describes a view covered completely, from 0 across its full width. Content views get a text
     * info without offsets; other views, such as tables, get a plain element info.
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

    private boolean selectTable(TableView tableView, ContentView endView) {
        boolean doContinue = true;
        TableView parent = ViewFinder.getParentTableView(endView);

        while (parent != null) {
            if (parent == tableView) {
                doContinue = false;
                break;
            }
            parent = ViewFinder.getParentTableView(parent.getParent());
        }

        if (!mSelectedViews.contains(tableView)) {
            mSelectedViews.add(tableView);
            getSelectionHandler().fireTextSelectionViewAdded(getInsideSelectionViewInfo(tableView));
        }
        return doContinue;
    }

    /**
     * Finds a caret in the last row of the table when forward is true, or in the first row
     * otherwise; a header or footer group is unwrapped to its own last or first row.
     * Integer.MAX_VALUE or 0 is passed both to findContentView and to calculateCaretPosition.
     * Returns null when no content view is found.
     */
    private CaretPosition getLastPositionInTable(TableView tableView, boolean forward) {
        Controller controller = mHandler.getController();

        TableView currentTableView = tableView;
        ParentedView currentChild = currentTableView.getChild(forward ? currentTableView.getChildCount() - 1 : 0);
        RowView currentRowView = null;

        if (currentChild instanceof HeaderFooterView) {
            currentRowView = (RowView) ((HeaderFooterView) currentChild).getChild(forward ? ((HeaderFooterView) currentChild).getChildCount() - 1 : 0);
        } else {
            currentRowView = (RowView) currentChild;
        }

        int offset = forward ? Integer.MAX_VALUE : 0;
        ContentView view = ViewFinder.findContentView(currentRowView, offset, offset, true);

        // Only forward: if the row as a whole yields nothing, its child boxes are tried from the
        // last towards the first until one contains a content view.
        if (view == null && forward) {
            // No content view found in the row - search its children backwards.
            int i = currentRowView.getChildCount() - 1;
            while (view == null && i >= 0) {
                view = ViewFinder.findContentView((BoxView) currentRowView.getChild(i), offset, offset, true);
                i--;
            }
        }
        if (view != null) {
            return controller.calculateCaretPosition(view, offset);
        }

        return null;
    }

    /**
     * Extends an existing selection from the initial caret to the next caret. The vertical
     * direction comes from comparing the target tree position with the current caret position; the
     * forward direction comes from the handler. The TextSelection is always built with the earlier
     * position first, so positions and part instances are swapped for backward selections.
     */
    @Override
    public void continueInSelection(TreePosition initial, CaretPosition initialCaret, TreePosition end, CaretPosition next) {
        Controller controller = mHandler.getController();
        boolean down = end.compareTo(controller.getCaret().getPosition()) > 0;
        boolean forward = mHandler.getSelectionDirection(initialCaret, next);

        ContentView startView = initialCaret.getContentView();
        ContentView endView = next.getContentView();
        AbstractPartInstance startInstance = controller.getPartInstance(startView);
        AbstractPartInstance endInstance = controller.getPartInstance(endView);

        // When the move leaves a table, the target is replaced by a caret from
        // getNextCaretPosition, and the tree position and part instance are recomputed from it. A
        // null caret leaves the selection unchanged.
        if (mHandler.getSelectionType(startView, endView) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            next = getNextCaretPosition(startView, endView, down);
            if (next == null) {
                return;
            }
            endInstance = controller.getPartInstance(next.getContentView());
            end = mHandler.getController().calculateTreePosition(next);
        }

        if (forward) {
            mHandler.handleTextSelection(new TextSelection(initial, end, forward, startInstance, endInstance), next);
        } else {
            mHandler.handleTextSelection(new TextSelection(end, initial, forward, endInstance, startInstance), next);
        }
    }

    /**
     * Expects at least one stored view. If the last stored view is the same element as the
     * top-level table around tableChild, that table is already fully selected, so the caret moves
     * past it to the next line above or below. Otherwise it returns the far edge of the table
     * chosen by getEndTable.
     */
    private CaretPosition getNextCaretPosition(ContentView startView, ContentView tableChild, boolean down) {
        Controller controller = mHandler.getController();
        Caret caret = controller.getCaret();

        ParentedView lastSelected = mSelectedViews.get(mSelectedViews.size() - 1);
        if (lastSelected instanceof TableView) {
            TableView parentTable = ViewFinder.getTopLevelTableView(tableChild);
            Controller.ElementInfo currentInfo = controller.getElementInfo(parentTable);
            Controller.ElementInfo selectedInfo = controller.getElementInfo(lastSelected);

            // Compares element infos rather than the view objects themselves, so the check matches
            // when both refer to the same table element.
            if (currentInfo.equals(selectedInfo)) {
                CaretPosition last = getLastPositionInTable(parentTable, down);
                if (last == null) {
                    return null;
                }
                // The caret's initial offset keeps the horizontal position while moving
                // vertically; it is the same value that offset calculations use later in this
                // method.
                ParentedView line = ViewFinder.findNextLineElement(last.getContentView(), down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, true, caret.getInitialOffset());
                if (line == null) {
                    return null;
                }
                // When the next line is itself inside a table, that whole table is selected up to
                // its far edge.
                if (ViewFinder.isInsideTable(line)) {
                    return getLastPositionInTable(ViewFinder.getTopLevelTableView(line), down);
                } else {
                    // Converts the absolute horizontal offset into one relative to the line.
                    // Example: initial offset 12000 and line left 3000 give 9000.
                    int offset = caret.getInitialOffset() - ViewPropertiesHandler.getAbsoluteLeft(line);
                    ContentView view = ViewFinder.findContentView((BoxView) line, offset, 0, true);
                    return controller.calculateCaretPosition(view, caret.getInitialOffset() - ViewPropertiesHandler.getAbsoluteLeft(view));
                }
            }
        }

        return getLastPositionInTable(getEndTable(startView, tableChild), down);
    }

    /**
     * Builds a selection from two carets, for example from a mouse drag. Each caret is first moved
     * off a view edge that faces away from the selection. If the selection leaves a table, the end
     * is snapped to the table's edge row. If no such position exists, the selection is cleared.
     */
    @Override
    public void handleSelection(CaretPosition start, CaretPosition end) {
        Controller controller = mHandler.getController();
        boolean forward = mHandler.getSelectionDirection(start, end);
        start = checkCaretPosition(start, forward);
        end = checkCaretPosition(end, !forward);

        if (mHandler.getSelectionType(start.getContentView(), end.getContentView()) == TextSelectionHandler.SelectionType.TABLE_END_SELECTION) {
            RowView row = ViewFinder.getParentView(start.getContentView(), RowView.class);
            // A start in a header or footer row collapses the selection to the start caret.
            if (row != null && row.isHeaderOrFooter()) {
                end = start; // Special case: mouse moved above/below the table inside header/footer
            } else {
                end = getLastPositionInTable(getEndTable(start.getContentView(), end.getContentView()), forward);
                if (end == null) {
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
        } else {
            mHandler.handleTextSelection(new TextSelection(endPosition, startPosition, false, endInstance, startInstance), end);
        }
    }

    /**
     * The boolean tells which way to look: true checks the reading-direction end of the view and
     * moves to the next view, false checks the start and moves to the previous view. A caret
     * exactly at that limit moves into the neighbouring view, unless that view is formatter-based
     * content. Moving forward it lands at offset 0; moving backward it lands at the view's full
     * length, with its string width as offsetMPT. In all other cases the position is returned
     * unchanged.
     */
    private CaretPosition checkCaretPosition(CaretPosition position, boolean start) {
        ContentView view = position.getContentView();
        int limit = start ? view.getReadingDirectionEndOffset() : view.getReadingDirectionStartOffset();

        if (position.getOffset() == limit) {
            view = ViewFinder.findNextView(view.getParent(), view, start);
            if (view != null && ParentedView.neighbours(position.getContentView(), view) && !view.isFormatterBasedContent()) {
                int offset = 0;
                int offsetMPT = 0;

                if (!start) {
                    offset = view.length(true);
                    offsetMPT = mHandler.getController().calculateStringWidth(view, 0, offset);
                }

                return new CaretPosition(view, offset, offsetMPT);
            }
        }

        return position;
    }

    /**
     * Flattens the stored views: each table is expanded into every content view inside it, in
     * order. Stored views that are neither content views nor tables are left out.
     */
    @Override
    public List<ContentView> getSelectedContentViews() {
        List<ContentView> viewList = new ArrayList<>();
        for (ParentedView view : mSelectedViews) {
            if (view instanceof ContentView) {
                viewList.add((ContentView) view);
            } else if (view instanceof TableView) {
                ContentView next = ViewFinder.findContentView((TableView) view, 0, 0, false);
                while (next != null) {
                    viewList.add(next);
                    next = ViewFinder.findNextView(view, next, true);
                }
            }
        }
        return viewList;
    }

    /**
     * Returns the paragraphs from the one holding the start position to the one holding the end,
     * following document order. If the start is not inside a paragraph, the first paragraph found
     * from it is used instead. An end paragraph found that way does not contain the end position
     * and is therefore excluded. When no end paragraph exists the list is empty; when no start
     * paragraph exists, only an inclusive end is added.
     */
    @Override
    public List<Par> getSelectedPars(TextSelection selection) {
        Controller controller = mHandler.getController();
        List<Par> parList = new ArrayList<>();

        Element startPosition = selection.getStartPosition().resolve(controller.getDocument());
        Par current = ElementFinder.getParentElement(startPosition, Par.class);
        if (current == null) {
            current = ElementFinder.findFirstDomElement(startPosition, Par.class);
        }

        Element endPosition = selection.getEndPosition().resolve(controller.getDocument());
        Par end = ElementFinder.getParentElement(endPosition, Par.class);
        boolean endInclusive = true;
        if (end == null) {
            end = ElementFinder.findFirstDomElement(endPosition, Par.class);
            endInclusive = false;
        }

        if (end != null) {
            while (current != null && !current.equals(end)) {
                parList.add(current);
                current = ElementFinder.findNextElement(current, true);
            }
            if (endInclusive) {
                parList.add(end);
            }
        }

        return parList;
    }

    /**
     * Only paragraphs strictly between the first and the last are taken whole. The first and last
     * are checked span by span against the selection.
     */
    @Override
    public List<Span> getSelectedSpans(TextSelection selection, boolean complete) {
        SelectedSpanVisitor visitor = complete ? new CompletelySelectedSpanVisitor(selection) : new SelectedSpanVisitor(selection);

        List<Par> parList = getSelectedPars(selection);
        for (int i = 0; i < parList.size(); i++) {
            Par par = parList.get(i);
            boolean selectAll = i > 0 && i < parList.size() - 1;

            // For a paragraph with translations, the language to read is pushed as context while
            // it is visited and popped in finally, so the push and pop stay balanced even if
            // visiting fails. The first paragraph uses the start position, every later one the end
            // position, and middle paragraphs use no position.
            if (par.hasTranslations()) {
                TreePosition position = i == 0 ? selection.getStartPosition() : selection.getEndPosition();
                AbstractPartInstance instance = i == 0 ? selection.getStartPositionInstance() : selection.getEndPositionInstance();

                Language language = getLanguage(selectAll ? null : position, par, instance);
                ContextRegistry.getInstance().push(TranslationLanguageContext.class, new TranslationLanguageContext(language));
            }
            try {
                visitor.handlePar(par, selectAll);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            } finally {
                if (par.hasTranslations()) {
                    ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
                }
            }
        }

        return visitor.getResult();
    }

    /**
     * A position resolving to a span inside a Translation gives that translation's language, and
     * any other span gives NONE. A null position or a non-span element falls back to the
     * paragraph's language for the given instance. A null result is also mapped to NONE.
     */
    private Language getLanguage(TreePosition position, Par par, AbstractPartInstance instance) {
        Language language = null;
        Element element = position == null ? null : position.resolve(par);
        if (element instanceof Span) {
            ParElement spanParent = ((Span) element).getSpanParent();
            if (spanParent instanceof Translation) {
                language = ((Translation) spanParent).getLanguage();
            } else {
                return Language.NONE;
            }
        } else {
            language = ElementFinder.getElementLanguage(par, instance);
        }

        return language == null ? Language.NONE : language;
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Finds the view next to a given one in reading order by traversing the whole view tree from
     * the DocumentView on every call. Formatter-based content, repeated containers, label
     * containers and regions with other names are skipped, and the search stays within the
     * original view's table cell. Every field is reset at the start of findNextView.
     */
    private static class SimpleSelectionVisitor extends ViewVisitorAdapter implements ViewVisitor {
        private ParentedView mRoot;
        private boolean mRootVisited;
        private ParentedView mOriginal;
        private ParentedView mPrevious;
        private ParentedView mResult;
        private ParentedView mLastEditable;
        /**
         * True when the original lies in a repeated top-level container; only then are repeated
         * containers entered.
         */
        private boolean mStaticContainer;
        private boolean mForward;
        /**
         * Set by an underlined tab symbol so that the span visited directly after it is passed
         * over.
         */
        private boolean mSkipNextView;
        private String mTargetRegionName;

        /**
         * Returns null when traversal ends without a match, for example at the document end or
         * when leaving the original's cell.
         */
        public ParentedView findNextView(ParentedView original, boolean forward, String regionName) {
            mOriginal = original;
            mRoot = original;
            mRootVisited = false;
            mForward = forward;
            mSkipNextView = false;

            mLastEditable = null;
            mPrevious = null;
            mResult = null;
            mStaticContainer = ViewPropertiesHandler.isRepeatedContainer(ViewFinder.getTopLevelContainerView(original));
            mTargetRegionName = regionName;

            ParentedView start = original;
            while (!(start instanceof DocumentView)) {
                start = start.getParent();
            }
            start.accept(this, Collections.singletonMap("FOLLOW_READING_DIRECTION", Boolean.TRUE));

            return mResult;
        }

        /**
         * Forward: the first element seen after the original becomes the result. A formatter-based
         * content view instead takes over as the original, so a run of them is skipped. Example:
         * A, F (formatter-based), B with original A; F replaces A, and B is returned. Backward: on
         * reaching the original, the result is the element visited just before it, or the last
         * editable one if that element was formatter-based.
         */
        private ViewVisitorResult checkElement(ParentedView element) {
            if (mRoot.equals(element)) {
                mRootVisited = true;
            }

            if (mForward) {
                if (mOriginal.equals(mPrevious)) {
                    if (!(element instanceof ContentView) || !((ContentView) element).isFormatterBasedContent()) {
                        mResult = element;
                        return ViewVisitorResult.ABORT;
                    } else {
                        mOriginal = element;
                    }
                }
            } else {
                if (mOriginal.equals(element)) {
                    if (mPrevious instanceof TableView && ViewFinder.getParentTableView(element) == mPrevious) {
                        // Special handling when selection goes backwards into a table.
                        // In this case we have to continue in the loop until we reach the last child of the table.
                        return ViewVisitorResult.CONTINUE;
                    }


                    mResult = (mPrevious instanceof ContentView && ((ContentView) mPrevious).isFormatterBasedContent()) ? mLastEditable : mPrevious;
                    return ViewVisitorResult.ABORT;
                }
            }

            mPrevious = element;

            return ViewVisitorResult.CONTINUE;
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            // Consumes the skip flag set by an underlined tab, so its extra space view is never
            // returned as a navigation target.
            if (mSkipNextView) {
                mSkipNextView = false;
                return ViewVisitorResult.CONTINUE;
            }

            ViewVisitorResult result = checkElement(element);
            checkEditable(element);
            return result;
        }

        @Override
        public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
            if (element instanceof TabSymbolView && ((TabSymbolView) element).getUnderlineStyle() != UnderlineStyle.DEFAULT) {
                // Handling for tabs with underline - these tabs are represented as two symbol views - first the tab results and second a space char symbol
                // view with same parent span start in order to render the underline also for the white space area of the tab. During navigation only
                // the tab result is used.
                mSkipNextView = true;
            }

            ViewVisitorResult result = checkElement(element);
            checkEditable(element);
            return result;
        }

        @Override
        public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
            ViewVisitorResult result = checkElement(element);
            checkEditable(element);
            return result;
        }

        /**
         * Tables and non-formatter content views count as editable; backward navigation falls back
         * to the last one of them.
         */
        private void checkEditable(ParentedView element) {
            if (element instanceof TableView || element instanceof ContentView && !((ContentView) element).isFormatterBasedContent()) {
                mLastEditable = element;
            }
        }

        /**
         * A table is first checked as a candidate in its own right, and its children are normally
         * skipped so it acts as one unit. It is entered only when the original is inside a table
         * and either the search is forward and has not yet reached the original, or it is backward
         * and the table lies in another cell than the original.
         */
        @Override
        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            ViewVisitorResult result = checkElement(element);
            if (result == ViewVisitorResult.ABORT) {
                return ViewVisitorResult.ABORT;
            }

            if (ViewFinder.isInsideTable(mOriginal)) {
                if (mForward && !mRootVisited || !mForward && ViewFinder.getParentCellView(mOriginal) != ViewFinder.getParentCellView(element)) {
                    return ViewVisitorResult.CONTINUE;
                }
            }

            return ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult) {
            // Tables are recorded as editable when they end, after any descent into their
            // children.
            checkEditable(element);

            if (currentResult == ViewVisitorResult.SKIP_CHILDREN) {
                // checkElement was executed in visitTableStart -> just continue
                return ViewVisitorResult.CONTINUE;
            }

            return super.visitTableEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult) {
            // Leaving the original's cell aborts the traversal, so navigation never goes beyond
            // that cell.
            if (element == ViewFinder.getParentCellView(mOriginal)) {
                return ViewVisitorResult.ABORT;
            }

            return super.visitCellEnd(element, currentResult);
        }

        @Override
        public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
            // Inline images are wrapped so they are checked as inline objects; other images are
            // checked as they are. The parent is cast to ImageBoxView.
            if (((ImageBoxView) element.getParent()).isInlineImage()) {
                return checkElement(new InlineObjectView(element));
            } else {
                return checkElement(element);
            }
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            // Repeated containers are skipped unless the original itself sits in one.
            if (!mStaticContainer && ViewPropertiesHandler.isRepeatedContainer(element)) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            // Label containers of inline fields are skipped, except the one containing the
            // original view.
            if (Boolean.TRUE.equals(element.getProperty(InlineFieldProperties.LABEL_CONTAINER)) &&
                    element != ViewFinder.getLabelContainer(mOriginal)) {
                return ViewVisitorResult.SKIP_CHILDREN;
            }

            return super.visitContainerStart(element, userData);
        }

        @Override
        public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
            String regionName = ViewPropertiesHandler.getName(element);
            // Only regions whose name matches the target name are entered; a null name matches
            // only a null target.
            if (Utils.nullEqual(regionName, mTargetRegionName)) {
                return super.visitRegionStart(element, userData);
            } else {
                return ViewVisitorResult.SKIP_CHILDREN;
            }
        }
    }

    /**
     * Collects the spans of visited paragraphs that overlap the selection, in visiting order,
     * without duplicates from the span check. The result list is shared with the nested visitor
     * used for inline fields.
     */
    static class SelectedSpanVisitor extends DOMVisitorAdapter {
        private final TextSelection mTextSelection;
        final List<Span> mResult = new ArrayList<>();
        private boolean mAll = false;

        SelectedSpanVisitor(TextSelection selection) {
            super(true, getInitialPath(selection.getStartPositionInstance()));
            mTextSelection = selection;
        }

        /**
         * The all-selected flag applies to this one paragraph only and is reset in finally, even
         * when visiting fails.
         */
        private void handlePar(Par par, boolean all) throws DOMVisitorException {
            try {
                mAll = all;
                par.accept(this, null);
            } finally {
                mAll = false;
            }
        }

        /**
         * Climbs out of paragraph part instances so the visit path starts at the enclosing
         * instance.
         */
        private static PartInstancePath getInitialPath(AbstractPartInstance current) {
            while (current instanceof ParPartInstance) {
                current = (AbstractPartInstance) current.getParent();
            }

            return new PartInstancePath(current);
        }

        /**
         * Only visible instances of the part being visited are descended into.
         */
        @Override
        protected boolean isVisitPartInstance(AbstractPartInstance instance, AbstractPart element, AbstractPartInstance currentInstance) {
            if (instance.isVisible() && instance.getPart() == element) {
                return true;
            } else {
                return false;
            }
        }

        List<Span> getResult() {
            return mResult;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            if (!mResult.contains(element) && (mAll || isSelected(element, mTextSelection))) {
                mResult.add(element);
            }

            return DOMVisitorResult.CONTINUE;
        }

        /**
         * Spans that merely touch the selection count as well: the test is start at or before the
         * selection end and end at or after the selection start. The span's length is measured for
         * the current part instance.
         */
        protected boolean isSelected(Span element, TextSelection selection) {
            TreePosition spanPositionStart = new TreePosition(element);
            TreePosition spanPositionEnd = new TreePosition(element, element.length(getCurrentInstance()));

            if (spanPositionStart.compareTo(selection.getEndPosition()) <= 0
                    && spanPositionEnd.compareTo(selection.getStartPosition()) >= 0) {
                return true;
            }
            return false;
        }

        @Override
        public DOMVisitorResult visitInlineFieldStart(InlineField element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }

        @Override
        public DOMVisitorResult visitInlinePushButtonStart(InlinePushButton element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }

        @Override
        public DOMVisitorResult visitInlineRadioButtonStart(InlineRadioButton element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }

        @Override
        public DOMVisitorResult visitInlineSignatureStart(InlineSignature element, Map userData) throws DOMVisitorException {
            return visitInlineField(element);
        }

        /**
         * A selected field contributes every span inside it, appended without a duplicate check.
         * Its children are never visited by this visitor itself.
         */
        protected DOMVisitorResult visitInlineField(AbstractInlineField field) throws DOMVisitorException {
            if (isSelected(field, mTextSelection)) {
                field.accept(new DOMVisitorAdapter() {
                    @Override
                    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
                        SelectedSpanVisitor.this.mResult.add(element);
                        return super.visitSpanStart(element, userData);
                    }
                }, null);
            }

            return DOMVisitorResult.SKIP_CHILDREN;
        }

        /**
         * The field's text position within its parent span must be inside the selection and not
         * equal to the end position, so a field placed exactly at the selection end is excluded.
         * The field's parent is cast to Span.
         */
        protected boolean isSelected(AbstractInlineField field, TextSelection selection) {
            Span span = (Span) field.getParent();
            int offset = span.getItemTextStartPosition(field, getCurrentInstance());
            TreePosition position = new TreePosition(span, offset);

            if (selection.isInside(position)) {
                if (!position.equals(selection.getEndPosition())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Accepts only spans covered completely by the selection; a span cut inside a Data item counts
     * as covered.
     */
    private static class CompletelySelectedSpanVisitor extends SelectedSpanVisitor {
        CompletelySelectedSpanVisitor(TextSelection selection) {
            super(selection);
        }

        @Override
        protected boolean isSelected(Span element, TextSelection selection) {
            TreePosition position = new TreePosition(element);

            boolean startInside = selection.isInside(position);
            boolean endInside = selection.isInside(new TreePosition(element, element.length(getCurrentInstance())));

            if (startInside && endInside) {
                return true;
            }

            return isSelectedWithData(element, selection, position, startInside, endInside);
        }

        /**
         * If the selection starts in this span, every non-empty item before the start item rejects
         * the span, and so does a start item that is not Data. If that passes and the end lies
         * inside, the span is accepted. The end side checks items from the end item to the last in
         * the same way. Example: items Data (length 5) then Text; selection starting at offset 2
         * and ending after the span passes and is accepted.
         */
        private boolean isSelectedWithData(Span element, TextSelection selection, TreePosition position, boolean startInside, boolean endInside) {
            if (!startInside && position.equalElement(selection.getStartPosition())) {
                Span.CharPosition charPosition = element.getCharPosition(selection.getStartPosition().getOffset(), false, selection.getStartPositionInstance(), null);

                for (int i = 0; i <= charPosition.getItemIndex(); i++) {
                    SpanItem item = (SpanItem) element.getItems().get(i);
                    if (item.length(selection.getStartPositionInstance(), element.getStyle().getLanguage()) != 0) {  // Items with length 0 can be ignored
                        if (i != charPosition.getItemIndex() || !(item instanceof Data)) {  // For data we assume it is completely selected
                            return false;
                        }
                    }
                }
                if (endInside) {
                    return true;
                }
            }

            if (!endInside && position.equalElement(selection.getEndPosition())) {
                Span.CharPosition charPosition = element.getCharPosition(selection.getEndPosition().getOffset(), false, selection.getEndPositionInstance(), null);

                for (int i = charPosition.getItemIndex(); i < element.getItemCount(); i++) {
                    SpanItem item = (SpanItem) element.getItems().get(i);
                    if (item.length(selection.getEndPositionInstance(), element.getStyle().getLanguage()) != 0) {  // Items with length 0 can be ignored
                        if (i != charPosition.getItemIndex() || !(item instanceof Data)) {  // For data we assume it is completely selected
                            return false;
                        }
                    }
                }
                return true;
            }

            return false;
        }
    }
}
