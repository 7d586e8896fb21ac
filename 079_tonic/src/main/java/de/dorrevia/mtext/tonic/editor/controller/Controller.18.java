package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import java.util.Iterator;

/**
 * Maps between document positions (TreePosition, TextSelection) and view positions (CaretPosition,
 * ViewTreePosition), and decides how the caret moves from one view to another when it crosses
 * view, line, cell and paragraph boundaries.
 */
public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider, RuntimeErrorHandler,
    UndoManager.UndoAffectedRefResourcesProvider
{
    private Logger mLogger;
    protected Document mDocument;
    private DocumentView mDocumentView;
    private final FormatterFactory mFormatterFactory;
    /**
     * Created by the field initializer, before any constructor body runs; an override of
     * createFormatterEventListener runs before the subclass's own fields are set.
     */
    protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
    private AbstractEditor mEditor;

    boolean shouldMoveThroughFormatterSymbol(Span sourceSpan, int textPosition, AbstractPartInstance instance)
    {
        Character c = sourceSpan.getCharAt(textPosition, instance, null);
        // A null character means the position holds no text, so there is nothing to move through.
        if (c == null)
        {
            return false;
        }
        return Utils.isNonWhitespaceFormatterSymbol(c);
    }

    /**
     * Walks the pages top to bottom, starting below the first page gap, and returns the first page
     * whose bottom edge is at or below the click. With a first gap of 10, page heights of 800 and
     * an inter-page gap of 20, y=815 falls in the gap and resolves to page 2. A click below every
     * page gets the last page, and no pages gives null.
     */
    PageView findPageView(int xOffsetPT, int yOffsetPT)
    {
        if (mEditor == null || mDocumentView == null)
        {
            return null;
        }
        int currentY = mEditor.getFirstPageGap();
        Boolean responsive = (Boolean) mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
        for (PageView page : mDocumentView.getChildren())
        {
            currentY += ViewPropertiesHandler.getSizeProperty(page).getY();
            if (currentY >= yOffsetPT)
            {
                return page;
            }
            // Responsive layout has no gap between pages; a missing property counts as not
            // responsive.
            currentY += responsive != null && responsive ? 0 : mEditor.getInterPageGap();
        }
        return mDocumentView.getChildCount() == 0 ? null : (PageView) mDocumentView.getChild(mDocumentView.getChildCount() - 1);
    }

    CaretPosition calculateCaretPositionAtEnd(ContentView view)
    {
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        if (metricContainer != null)
        {
            int totalPTLen = 0;
            String value = view.getValue(true);
            for (int i = 0; i < value.length(); i++)
            {
                totalPTLen += metricContainer.getCharWidth(value.charAt(i));
            }
            int offset = view.length(true);
            // An empty data view still reports offset 1, so the caret goes after its placeholder.
            if (view instanceof SpanDataView && offset == 0)
            {
                offset = 1;
            }
            return new CaretPosition(view, offset, totalPTLen);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(ContentView view, int clickOffsetPT)
    {
        return calculateCaretPosition(view, clickOffsetPT, false);
    }

    CaretPosition calculateCaretPosition(ContentView view, int clickOffsetPT, boolean forceEnd)
    {
        SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(view);
        if (elementInfo == null)
        {
            if (view.maintainsFocus() || view instanceof InlineObjectView)
            {
                return CaretPosition.fromInlineObject(view, clickOffsetPT);
            }
            return null;
        }
        else if (view instanceof TrailingSpacesView)
        {
            return new CaretPosition(view, 0, 0);
        }
        else if (view.maintainsFocus() || view instanceof InlineObjectView)
        {
            return CaretPosition.fromInlineObject(view, clickOffsetPT);
        }

        if (forceEnd)
        {
            return calculateCaretPositionAtEnd(view);
        }
        return calculateCaretPositionInViewContent(view, clickOffsetPT, elementInfo);
    }

    private CaretPosition calculateCaretPositionInViewContent(ContentView view, int clickOffsetPT, SpanElementInfo elementInfo)
    {
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        int charWidth = 0;
        int offsetPT = 0;
        if (metricContainer != null)
        {
            String value = view.getValue(true);
            int i;
            for (i = 0; i < value.length() && offsetPT < clickOffsetPT; i++)
            {
                charWidth = metricContainer.getCharWidth(value.charAt(i));
                offsetPT += charWidth;
            }

            // Snaps the caret to the nearer character edge. The loop stops after the character
            // that reaches the click, so a click in that character's left half steps back one.
            // With 10pt characters and a click at 23, the loop ends at 30 with i at 3; the
            // difference 7 exceeds 5, giving 20 and i at 2. A click at 27 keeps 30 and i at 3. A
            // click at 0 or less never enters the loop or this step.
            if (offsetPT > clickOffsetPT && clickOffsetPT > 0)
            {
                int difference = offsetPT - clickOffsetPT;
                // If the difference to the clicked position is greater than half of the char width, select the char before
                if (difference > charWidth / 2)
                {
                    offsetPT -= charWidth;
                    i--;
                }
            }

            // Check, if the view should be set at the right edge of the left or right neighbour
            // because the click position is outside of the view at start or end
            if (i == 0 && !view.isFirstChild())
            {
                ContentView prev = ViewFinder.findNextView(view.getParent(), view, false);
                if (ParentedView.neighbours(view, prev) && compareEditRights(view, prev) <= 0)
                {
                    CaretPosition position = calculateCaretPosition(prev, Integer.MAX_VALUE);
                    if (position != null)
                    {
                        return position;
                    }
                }
            }
            else if (i == value.length() && !view.isLastChild())
            {
                ContentView next = ViewFinder.findNextView(view.getParent(), view, true);
                if (ParentedView.neighbours(view, next) && !next.isHyphenView() && compareEditRights(view, next) < 0)
                {
                    return new CaretPosition(next, 0, 0);
                }
            }
            return new CaretPosition(view, i, offsetPT);
        }
        return null;
    }

    CaretPosition calculateCaretPosition(ViewTreePosition position)
    {
        ParentedView view = position.resolve(mDocumentView);
        int offset = position.getOffset();
        ContentView content;
        // An image inside a line resolves to its inline object view. Any other container resolves
        // to its first content view, at its full length when RTL, whatever the given offset was.
        if (!(view instanceof ContentView))
        {
            if (view instanceof ImageView && ViewFinder.getParentLineView(view) != null)
            {
                content = getInlineObjectView(view);
            }
            else
            {
                content = ViewFinder.findFirstView(view, ContentView.class, VisitorTarget.BOTH, false);
                if (content == null)
                {
                    return null;
                }
                if (content.isRtl())
                {
                    offset = content.length(true);
                }
            }

        }
        else
        {
            content = (ContentView) view;
        }
        // A focus-keeping view has only two caret x positions, its left edge and its full width.
        // Offsets 0 and 1 also request editor focus.
        if (content.maintainsFocus())
        {
            CaretPosition caretPosition = new CaretPosition(content, offset, offset < 1 ? 0 : content.getWidth());
            if (offset == 0 || offset == 1)
            {
                caretPosition.setForceEditorFocus(true);
            }
            return caretPosition;
        }
        return new CaretPosition(content, offset, calculateStringWidth(content, 0, offset));
    }

    /**
     * A span repeated in several views (e.g. across part instances) is matched to the view
     * belonging to the requested instance. A null instance, or no match, falls back to repeat
     * index 0.
     */
    protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, AbstractPartInstance instance)
    {
        if (instance == null)
        {
            return calculateCaretPosition(position, inclusive, 0);
        }
        SpanInfo info = resolveSpanInfo(position);
        if (info != null)
        {
            for (Iterator<SpanInfo.ContentViewOffsetInfo> it = info.values(); it.hasNext(); )
            {
                SpanInfo.ContentViewOffsetInfo viewInfo = it.next();
                ContentView view = viewInfo.getView();
                AbstractPartInstance viewInstance = getPartInstance(view);
                AbstractPartInstance targetInstance = getInstanceByPart(instance.getPart(), viewInstance);
                if (instance == targetInstance)
                {
                    return calculateCaretPosition(position, inclusive, info.getViewIndex(view));
                }
            }
            return calculateCaretPosition(position, inclusive, 0);
        }
        return null;
    }

    /**
     * Climbs the parent chain and stops at the root instance. The root is returned only if its own
     * part matches.
     */
    private AbstractPartInstance getInstanceByPart(AbstractPart part, AbstractPartInstance parentInstance)
    {
        while (parentInstance != null)
        {
            if (parentInstance.getPart().equals(part))
            {
                return parentInstance;
            }
            else if (parentInstance instanceof RootPartInstance)
            {
                return null;
            }
            parentInstance = (AbstractPartInstance) parentInstance.getParent();
        }
        return null;
    }

    /**
     * Returns the caret position for a given text position
     *
     * @param position           the text position
     * @param inclusive          true, if the position should be inclusive, otherwise false
     * @param repeatedViewIndex  index to consider the right view if a span is located in multiple views
     * @return  the caret position
     */
    protected CaretPosition calculateCaretPosition(TreePosition position, boolean inclusive, int repeatedViewIndex)
    {
        SpanInfo info = resolveSpanInfo(position);
        if (info == null)
        {
            return null;
        }

        TreePosition spanPosition = new TreePosition(info.getSpan(), position.getOffset(), position.isInclusive());
        int offsetCorrection = mFormatterListener.getTreePositionOffsetCorrection(spanPosition, repeatedViewIndex);
        int offset = spanPosition.getOffset();

        SpanInfo.ContentViewOffsetInfo viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection);
        if (viewInfo == null)
        {
            return null;
        }
        ContentView view = viewInfo.getView();
        // Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels for the start and end of the
        // resolved view.
        if (offset == Integer.MIN_VALUE || offset == Integer.MAX_VALUE)
        {
            offset = offset == Integer.MIN_VALUE ? 0 : view.length(true);
        }
        // viewOffset is relative to the view's start and mirrored in RTL views. For a view of
        // length 5, logical offset 2 becomes 3.
        int viewOffset = offset - viewInfo.getOffset() - offsetCorrection;
        if (view.isRtl())
        {
            viewOffset = view.length(true) - viewOffset;
        }
        // An inclusive position at the start of a non-empty view binds to the end of the preceding
        // text. That happens only when the preceding view is on the same line and
        // compareEditRights is at most zero.
        if (view.maintainsFocus() || shouldMoveToPreviousView(inclusive, viewOffset, viewInfo))
        {
            ContentView prev;
            // When the view begins the span, the preceding view is found in the view tree;
            // otherwise it is the span's own view covering the previous offset.
            if (viewInfo.getOffset() == 0)
            {
                prev = ViewFinder.findNextView(view.getParent(), view, false);
            }
            else
            {
                viewInfo = info.findViewInfo(repeatedViewIndex, offset - offsetCorrection - 1);
                prev = viewInfo == null ? null : viewInfo.getView();
            }
            if (compareEditRights(view, prev) <= 0 && prev != null && ViewFinder.getParentLineView(view) == ViewFinder.getParentLineView(prev))
            {
                view = prev;
                viewOffset = view.isRtl() ? 0 : view.length(true);
            }
            if (view.maintainsFocus())
            {
                return CaretPosition.fromInlineObject(view, viewOffset);
            }
        }
        else if (view instanceof InlineObjectView)
        {
            return CaretPosition.fromInlineObject(view, viewOffset);
        }
        else if ((shouldMoveToNextView(inclusive, viewOffset, viewInfo) || view.isHyphenView()) )
        {
            ContentView next = view;
            do
            {
                next = ViewFinder.findNextView(next, true);
            }
            while (next != null && next.isHyphenView());
            if (compareEditRights(view, next) <= 0)
            {
                view = next;
                viewOffset = 0;
            }
        }
        int offsetPT = calculateStringWidth(view, 0, viewOffset);
        return new CaretPosition(view, viewOffset, offsetPT);
    }

    protected SpanInfo resolveSpanInfo(TreePosition position)
    {
        Element element = position.resolve(mDocument, true);
        Span span = ElementFinder.findFirstDomElement(element, Span.class, VisitorTarget.BOTH, true);
        return resolveSpanInfo(span);
    }

    public SpanInfo resolveSpanInfo(Span span)
    {
        return mFormatterListener.resolveSpanInfo(span);
    }

    ViewFontMetricsContainer createFontMetricsContainer(ContentView view)
    {
        FontMetricsContainerProvider provider = new FontMetricsContainerProvider(mFormatterFactory.getFontMetricsManager());
        try
        {
            return provider.loadViewFontMetrics(view);
        }
        catch (MissingFontException ex)
        {
            mLogger.warn(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Inline objects are all or nothing: any positive end gives the full width. Trailing spaces
     * and a zero end have no width, and a missing font gives 0.
     */
    int calculateStringWidth(ContentView view, int start, int end)
    {
        if (view instanceof TrailingSpacesView || end == 0)
        {
            return 0;
        }
        else if (view instanceof InlineObjectView)
        {
            return end > 0 ? view.getWidth() : 0;
        }
        ViewFontMetricsContainer metricContainer = createFontMetricsContainer(view);
        return metricContainer == null ? 0 : metricContainer.calculateStringWidth(start, end, true);
    }

    /**
     * Empty views never trigger a move to a neighbour.
     */
    private boolean shouldMoveToPreviousView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo)
    {
        ContentView contentView = viewInfo.getView();
        return inclusive && isContentViewStartEnd(contentView, viewOffset, true) && !contentView.isEmpty();
    }

    /**
     * In RTL views offsets are mirrored, so start and end swap.
     */
    protected boolean isContentViewStartEnd(ContentView contentView, int viewOffset, boolean start)
    {
        if (contentView.isRtl())
        {
            start = !start;
        }
        return start ? viewOffset == 0 : viewOffset == contentView.length(true);
    }

    private boolean shouldMoveToNextView(boolean inclusive, int viewOffset, SpanInfo.ContentViewOffsetInfo viewInfo)
    {
        ContentView contentView = viewInfo.getView();
        return !inclusive &&
                isContentViewStartEnd(contentView, viewOffset, false)
                && !contentView.isEmpty();
    }

    protected TreePosition calculateTreePosition(CaretPosition caretPosition)
    {
        if (caretPosition != null)
        {
            SpanElementInfo elementInfo = (SpanElementInfo) mFormatterListener.getElementInfo(caretPosition.getContentView());
            if (elementInfo != null)
            {
                return caretPosition.getTreePosition(elementInfo.getElement(), elementInfo.getOffset());
            }
            else if (caretPosition.getContentView() instanceof InlineObjectView)
            {
                ParentedView original = ((InlineObjectView) caretPosition.getContentView()).getOriginalView();
                ElementInfo info = mFormatterListener.getElementInfo(original.getParent());
                if (info != null)
                {
                    AbstractPartInstance instance = getPartInstance(original);
                    if (info.getElement() instanceof Image)
                    {
                        return new TreePosition(info.getElement(), caretPosition.getOffset());
                    }
                    Span span = (Span) info.getElement().getParent();
                    int itemOffset = span.getItemTextStartPosition((SpanItem) info.getElement(), instance);
                    return new TreePosition(info.getElement().getParent(), itemOffset + caretPosition.getOffset());
                }
            }
        }
        return null;
    }

    TextSelection calculateTextSelection(ViewTextSelection selection)
    {
        ContentView view = selection.getStartPosition().resolveContentView(mDocumentView);
        // The x offset is 0 because only the character offset affects the tree position. Start and
        // end may lie in different part instances.
        TreePosition start = calculateTreePosition(new CaretPosition(view, selection.getStartPosition().getOffset(), 0));
        AbstractPartInstance instance = getPartInstance(view);

        view = selection.getEndPosition().resolveContentView(mDocumentView);
        TreePosition end = calculateTreePosition(new CaretPosition(view, selection.getEndPosition().getOffset(), 0));

        return new TextSelection(start, end, true, instance, getPartInstance(view));
    }

    protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next)
    {
        return getNextTextPosition(position, next, false);
    }

    protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters)
    {
        ContentView original = position.resolveContentView(mDocumentView);
        if (original == null)
        {
            // Without content, only a selected image is handled; the result is null either way.
            ParentedView sel = position.resolve(mDocumentView);
            if (sel instanceof ImageView)
            {
                handleImagePosition((ImageView) sel, true);
            }
            return null;
        }
        else if (shouldEnterInlineField(original, position.getOffset(), next))
        {
            // Entering an inline field places the caret at its first or last inner position,
            // depending on direction.
            return new ViewTreePosition(original, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
        }

        ContentView current = original;
        int contentLength = current.length(true);
        int offset;
        int lastPosition = contentLength;
        boolean charDirection = next;
        boolean opposite = current.isRtlOppositeToParagraph();
        if (opposite)
        {
            charDirection = !next;
            lastPosition++;
        }

        // In a run whose direction is opposite to the paragraph, character order is reversed, so a
        // step "next" lowers the offset. lastPosition is raised by one so that an offset equal to
        // the length still counts as inside the view. For length 4, a forward step from offset 2
        // gives 1.
        offset = charDirection ? position.getOffset() + 1 : position.getOffset() - 1;
        if (offset >= 0 && offset < lastPosition)
        {
            // An editable data view is never left at offset 1 or length-1 by a step; the sentinel
            // places the caret at its start or end instead.
            if ((next && offset == 1 || !next && offset == contentLength - 1) && current instanceof SpanDataView &&
                    canBeEdited((SpanDataView) current, 0))
            {
                return new ViewTreePosition(current, next ? Integer.MIN_VALUE : Integer.MAX_VALUE);
            }
            return new ViewTreePosition(current, offset);
        }

        // Crossing the boundary from offset -1 in an opposite run, or from lastPosition otherwise,
        // counts as reaching the view end. Only a non-end move checks for a surrounding cell.
        boolean viewEnd = opposite ? offset < 0 : offset == lastPosition;
        CellView cell = viewEnd ? null: ViewFinder.getParentCellView(original);

        if (cell == null)
        {
            current = getNextAvailableContentView(current, next);
        }
        else
        {
            boolean nextInRow = next;
            if (cell.getRow().isRtl())
            {
                nextInRow = !next;
            }
            ContentView last = nextInRow ? ViewFinder.findLastView(cell, ContentView.class) :
                    ViewFinder.findFirstView(cell, ContentView.class);
            // Leaving the last content view of a cell in the direction of movement jumps to the
            // next cell that has content, skipping empty cells. An RTL row reverses which end
            // counts as last.
            if (last == current)
            {
                ViewTreePosition cellPosition = getNextCellPosition(position, next, ignoreHeadersFooters);
                while (cellPosition != null)
                {
                    cell = (CellView) cellPosition.resolve(mDocumentView);
                    current = nextInRow ? ViewFinder.findFirstView(cell, ContentView.class) :
                            ViewFinder.findLastView(cell, ContentView.class);
                    if (current != null)
                    {
                        return resolveNextTextPosition(original, current, offset, viewEnd, next);
                    }
                    cellPosition = getNextCellPosition(cellPosition, next, ignoreHeadersFooters);
                }
                current = getNextAvailableContentView(current, next);
            }
            else
            {
                current = getNextAvailableContentView(current, next);
            }
        }
        return resolveNextTextPosition(original, current, offset, viewEnd, next);
    }

    protected boolean shouldEnterInlineField(ContentView view, int offset, boolean next)
    {
        return view.maintainsFocus() && !getCaret().isHidden() &&
                (next && offset == 0 || !next && offset == 1);
    }

    protected ContentView getNextAvailableContentView(ContentView view, boolean next)
    {
        return ViewFinder.findNextAvailableContentView(view, next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
    }

    protected ViewTreePosition resolveNextTextPosition(ContentView original, ContentView current, int offset, boolean viewEnd, boolean next)
    {
        // Views without element info (e.g. decorations) cannot hold a caret and are skipped.
        while (current != null && getElementInfo(current) == null)
        {
            current = ViewFinder.findNextView(current, next);
        }

        if (current == null)
        {
            // With nothing further to move to, the caret stays at the end of the original view
            // rather than being lost.
            if (viewEnd)
            {
                return new ViewTreePosition(original, original.length(true));
            }
            else if (next && offset == 1 && original instanceof SpanDataView &&
                    canBeEdited((SpanDataView) original, 0))
            {
                return new ViewTreePosition(original, Integer.MIN_VALUE);
            }
            return null;
        }
        else if (isInSamePar(original, current) && !isForcedLineBreak(original, current, next))
        {
            LineView currentLine = ViewFinder.getParentLineView(current);
            boolean oppositeDir = current.isRtl() != currentLine.isRtl();
            if (currentLine == ViewFinder.getParentLineView(original))
            {
                if (ViewFinder.textNeighbours(original, current, next))
                {
                    if (current instanceof InlineFieldView)
                    {
                        if (next)
                        {
                            return viewEnd ? new ViewTreePosition(original, original.length(true)):
                                    new ViewTreePosition(current, Integer.MIN_VALUE);
                        }
                        else
                        {
                            offset = Integer.MAX_VALUE;
                        }
                    }
                    else
                    {
                        if (oppositeDir)
                        {
                            if (viewEnd && next)
                            {
                                current = original;
                                offset = original.length(true);
                            }
                            else
                            {
                                offset = next ? current.length(true) - 1 : 0;
                            }
                        }
                        else
                        {
                            // Stepping into a neighbouring view counts as one character move, so
                            // the caret lands after its first character. If the move started at
                            // the view end, the boundary itself was the step and the caret lands
                            // at 0.
                            offset = next ? (viewEnd ? 0 : 1) : current.length(true) - 1;
                        }
                    }
                }
                else
                {
                    if (viewEnd)
                    {
                        if (next && (original instanceof InlineObjectView || current instanceof InlineObjectView))
                        {
                            return new ViewTreePosition(current, 0);
                        }
                        return new ViewTreePosition(original, original.length(true));
                    }
                    else
                    {
                        offset = next ? 0 : (original instanceof InlineObjectView || current instanceof InlineObjectView) ?
                                current.length(true) - 1 : current.length(true);
                    }
                }
                // A hyphen view is never given a caret inside it; the caret goes to the start of
                // the following view.
                if (current.isHyphenView() && offset == 1)
                {
                    current = getNextAvailableContentView(current, next);
                    if (current == null)
                    {
                        return null;
                    }
                    offset = 0;
                }
            }
            else if (ViewFinder.nextLineNeighbours(original, current, next))
            {
                if (current instanceof InlineFieldView)
                {
                    offset = 1;
                }
                else if (original instanceof InlineFieldView || original instanceof InlineObjectView)
                {
                    if (next && viewEnd)
                    {
                        return new ViewTreePosition(original, original.length(true));
                    }
                    offset = 0;
                }
                else
                {
                    offset = next ? 0 : current.length(true);
                }
            }
            else if (viewEnd)
            {
                return new ViewTreePosition(original, original.length(true));
            }
            else
            {
                offset = next ? 0 : current.length(true);
            }
            if (current instanceof SpanDataView)
            {
                ViewTreePosition result = checkDataViewPosition(original, (SpanDataView) current, viewEnd, next);
                if (result != null)
                {
                    return result;
                }
            }
        }
        // Position to set is in the next (or previous if backwards) paragraph
        else if (next)
        {
            // Moving forward into the next paragraph: an editable data view at offset 1 takes its
            // start sentinel. At the view end the caret stays at the end of the original view.
            if (offset == 1 && original instanceof SpanDataView && canBeEdited((SpanDataView) original, 0))
            {
                return new ViewTreePosition(original, Integer.MIN_VALUE);
            }
            else if (viewEnd)
            {
                current = original;
            }
            else
            {
                offset = 0;
            }
        }
        else
        {
            // Moving backward into the previous paragraph lands at the end of its last view. An
            // empty editable data view gets the end sentinel instead.
            offset = current.length(true);
            if (offset == 0 && current instanceof SpanDataView && canBeEdited((SpanDataView) current, 0))
            {
                return new ViewTreePosition(current, Integer.MAX_VALUE);
            }
        }

        return new ViewTreePosition(current, offset);
    }
}
