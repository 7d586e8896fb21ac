/*
 * Lays out one document section, or a text frame when the section is a frame, as a vertical run of
 * child views. Each view is placed at the height counter's current position, and page-break,
 * column-break, header, footer, watermark, footnote and endnote views are inserted where content
 * stops fitting. reformat runs initReformat, then the element loop, then finishReformat, which may
 * rerun the loop from recorded indices to rebalance columns. Per-run layout data lives in
 * DocumentSectionReformatData, while page numbers, pending break-after and the section height
 * counter are shared through FormattedState. finishLastPage closes the final page.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.CommandBox;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionElement;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.PageFooterInstance;
import de.dorrevia.mtext.editor.model.PageHeaderInstance;
import de.dorrevia.mtext.editor.model.PageNumberProvider;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParentedElement;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.editor.model.WatermarkInstance;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.fop.render.intermediate.IFException;

public class DocumentSectionView extends AbstractDocumentSectionView
{
    /**
     * Page number on which newPageBreak formats no page header instance unless the header comes
     * from the layout; handleFirstReformat also skips firing for a header when a section restarts
     * numbering at this value.
     */
    private static final int IGNORE_HEADER_PAGENUM = 1;

    /**
     * Height of the first visible line of a baseline-anchored frame above its descent; setPosition
     * subtracts it from the absolute top, and updateTextFramePosition shifts mTop by the change
     * whenever it is recomputed.
     */
    private int mFirstLineHeight;
    /**
     * Offset recorded after this section's last page break (counter position minus the break
     * view's bottom, plus the top inset when a header was placed); a following section view reads
     * it and may overwrite it, and updateSectionHeight clears it for the last section.
     */
    private int mLastPageTopInset;
    /**
     * Starts as the section height counter's top inset when the page holds no text yet, then grows
     * by the previous section's first and last page insets in handleFirstReformat, or is replaced
     * from page-break geometry in handleSectionBreakBefore.
     */
    private int mFirstPageTopInset;

    /**
     * Becomes true once footnote views are inserted or relatively positioned images are taken out
     * of mViews; hasUnsortedChildren reports it to the view hierarchy.
     */
    private boolean mHasUnsortedChildren = false;
    /**
     * Vertical shift of a text frame set by updateTextFrameVAlign from its vertical alignment; it
     * is added to mTop there and in setPosition, and a parent section resets it to 0 before
     * positioning an overlayed child section.
     */
    private int mAlignShift;
    /**
     * Overlayed images with a relative x or y anchor and relatively anchored text frames, queued
     * during the element loop until the next visible pagebreakable view gives them a position, or
     * carried across a non-automatic page break by newPageBreak.
     */
    private final List<FormattedView> mRelativelyPositionedImages = new ArrayList<FormattedView>();
    /**
     * Set by finishReformat when an optional, non-editable section is dropped; render and
     * renderBackground then draw nothing unless a header instance view is among the children.
     */
    private boolean mInvisibleOptionalSection;
    /**
     * Page insets copied from the section in addPageInsets, with 0 when the section leaves them
     * null; they widen and heighten this view and, through addPageInsets, earlier section views on
     * the same page.
     */
    private int mLeftPageInset;
    private int mTopPageInset;

    /**
     * Delegates to the base view with the parent view and the section model; all layout state is
     * built later by reformat.
     */
    public DocumentSectionView(FormattedView parent, DocumentSection section)
    {
        super(parent, section);
    }

    @Override
    public void reformat(FormattedState state)
    {
        // Offsets are refreshed before initViews so the child views are built against the
        // section's current start and end offsets.
        updateOffsets(mSection.getStartOffset(), mSection.getEndOffset());
        initViews(state);
        ReformatData reformatData = initReformat(state);
        // Formats every element starting at view index 0; the same loop is reentered later with
        // other ranges for headers, footers, notes and column rebalancing.
        reformat(state, 0, getElementCount(), 0, reformatData);
        finishReformat(state, reformatData);
    }

    @Override
    ReformatData initReformat(FormattedState state)
    {
        super.initReformat(state);
        // Clears any top line distance left in the shared state so the first paragraph of this
        // section starts without one.
        state.setTopLineDistance(null);

        updateOffsets(mSection.getStartOffset(), mSection.getEndOffset());

        mWidth = 0;
        mHeight = 0;
        mAlignShift = 0;

        setIgnoreSpaceBefore(state);
        state.setAddFirstColumnSpaceBefore(false);
        state.setFirstColumnSpaceBefore(-1);
        state.sectionHeightCounter();
        ColumnInsetState columnIndents = new ColumnInsetState(state, mSection);

        DocumentSectionReformatData result = new DocumentSectionReformatData();
        result.setColumnIndents(columnIndents);

        // The first page top inset is only taken from the section height counter while the current
        // page has no text yet; once text exists the section starts mid-page and the inset is 0.
        if (!state.isPageContainsText() && state.sectionHeightCounter() != null)
            mFirstPageTopInset = state.sectionHeightCounter().getTopInset();
        else
            mFirstPageTopInset = 0;
        mLastPageTopInset = 0;

        // Images queued by an earlier run are dropped so the loop only repositions views it
        // collected itself.
        mRelativelyPositionedImages.clear();

        state.initPageStartSection((DocumentSection) getSection());

        return result;
    }

    /**
     * Space before is ignored only while no section has been formatted yet and this section has
     * one column; the flag is set at the end, so every later section keeps its first paragraph's
     * space before. Example: a first section with two columns gets false for both flags.
     */
    private void setIgnoreSpaceBefore(FormattedState state)
    {
        if (state.isIgnoreFirstSpaceBefore())
        {
            boolean firstSectionFormatted = state.isFirstSectionFormatted();

            state.setIgnoreSpaceBefore(!firstSectionFormatted && mSection.getColumnCount() == 1);
            state.setIgnoreParagraphSpaceBefore(!firstSectionFormatted && mSection.getColumnCount() == 1);
        }
        else
        {
            state.setIgnoreSpaceBefore(false);
            state.setIgnoreParagraphSpaceBefore(false);
        }
        state.setFirstSectionFormatted(true);
    }

    /**
     * Builds the height counter on the first call for a reformat run and reuses it afterwards;
     * reformat, finishReformat and updateSectionHeight all call it first, so any of them can run
     * without the others having created the counter.
     */
    void initHeightCounter(FormattedState state, ReformatData reformatData)
    {
        DocumentSectionReformatData data = (DocumentSectionReformatData) reformatData;
        HeightCounter hc = data.getHeightCounter();
        if (hc == null)
        {
            int topInset = ((DocumentSection) mSection).getTopInset();

            // A text frame measures with its own counter from the section's insets and page
            // heights, so filling the frame never moves the page's counter.
            if (isOverlayed())
                hc = new HeightCounter(topInset, getPageHeight(), getPhysicalPageHeight(), ((DocumentSection) mSection).getFooterHeight().intValue());
            else
            {
                // the height counter is taken from the formatted state, so pages
                // already formatted in this run are taken into account.
                hc = state.getSectionHeightCounter(topInset, getPageHeight(),
                        getPhysicalPageHeight(), ((DocumentSection) mSection).getFooterHeight());

                // nextSection advances the shared counter into this section with the section's top
                // inset; when isPageHeightPSZPropertySet() reports true and the counter's required
                // page height differs from the section's page height, the counter is switched to
                // the section's height.
                hc.nextSection(topInset);
                if (((DocumentSection) mSection).isPageHeightPSZPropertySet() && hc.getSectionRequiredPageHeight() != getPageHeight())
                    hc.updatePageHeight(getPageHeight());

                if (((DocumentSection) mSection).isOptional())
                {
                    // for optional sections we need a backup of the initial height counter
                    // to restore it if the container section wasn't taken for output
                    data.setBackupHeightCounter(new HeightCounter(hc));
                }
            }
            // The counter is stored in the reformat data so every later call in this run works on
            // the same object.
            data.setHeightCounter(hc);
        }
        else
        {
            // if the page top inset was changed in the meantime we must
            // update the height counter.
            if (hc.isEmptyPage() && hc.getTopInset() != ((DocumentSection) getSection()).getTopInset())
                hc.resetTopInset(((DocumentSection) getSection()).getTopInset());
        }
    }


    /**
     * Records the height of the column just left in the rebalancing data, then moves the counter
     * to the next column and reserves the box start line there. For automatic breaks it tracks the
     * tallest and shortest column heights and, on a new shortest one, stores the unbreakable
     * height of the view that was pushed as the correction used by finishReformat.
     */
    private void breakColumn(DocumentSectionReformatData data, HeightCounter hc, boolean manualBreak,
                             FormattedState state, FormattedView fv, int viewIdx, int bindedHeight)
    {
        RebalancingData rebalancingData = data.getRebalancingData();

        int columnHeight = hc.columnHeight();
        rebalancingData.setLastColumnHeight(columnHeight);
        // A manual break into any column after the first marks the section so finishReformat skips
        // rebalancing.
        rebalancingData.setManualColumnBreakNotInFirstColumn(manualBreak && state.getCurrentColumn() > 0);

        if (!manualBreak)
        {
            // Example: automatic breaks at heights 500 and then 420 leave the maximum at 500; if
            // 420 is below the stored minimum, the minimum becomes 420 and the correction becomes
            // the height of the view that did not fit.
            if (columnHeight > rebalancingData.getMaxAutomaticColumnHeight())
                rebalancingData.setMaxAutomaticColumnHeight(columnHeight);
            if (columnHeight < rebalancingData.getMinAutomaticColumnHeight())
            {
                int correction = calcRebalancingCorrection(state, data, fv, viewIdx, bindedHeight);
                rebalancingData.setCorrection(correction);
                rebalancingData.setMinAutomaticColumnHeight(columnHeight);
            }
            // The first paragraph of the new column keeps its space before only after an automatic
            // break; after a manual break it is dropped.
            state.setAddFirstColumnSpaceBefore(true);
        }
        else
            state.setAddFirstColumnSpaceBefore(false);

        // Paragraph space before in the new column follows the section-wide ignore flag again.
        state.setIgnoreParagraphSpaceBefore(state.isIgnoreSpaceBefore());
        hc.breakColumn(manualBreak);
        formatBoxBefore(hc);
    }


    @Override
    void reformat(FormattedState state, int startElement, int endElement, int startView, ReformatData reformatData)
    {
        // Guarantees the reformat data holds a height counter before anything is positioned.
        initHeightCounter(state, reformatData);

        DocumentSectionReformatData data = (DocumentSectionReformatData) reformatData;
        HeightCounter hc = data.getHeightCounter();

        updateOffsets(mSection.getStartOffset(), mSection.getEndOffset());

        // Section-start work (page numbering restart, pending and own break before, minimum space)
        // runs once per reformat data and may insert views, so the returned index is where the
        // first element view now sits.
        startView = handleFirstReformat(state, startView, startElement, data, hc);

        state.setIgnoreHeaderAfterEOJ(false);

        // A watermark view inserted for the first page shifts the element views by the number of
        // views it added.
        startView += reformatWatermarkView(state, startElement, endElement, startView, data);

        List removeOnRebalancing = data.getRemoveOnRebalancing();
        boolean manualColumnBreak = ((DocumentSection) mSection).isManualColumnBreak();
        boolean formatPagebreaks = getDocumentView().getViewFactory().isFormatPagebreaks();
        // During a rebalancing pass the loop restarts in the first column, except when the views
        // being formatted belong to a header or footer.
        if (data.isRebalancingColumns())
        {
            if (!state.isInsideHeaderFooter()) setCurrentColumn(0, state, data);
        }
        if (data.isFirstReformat())
            formatBoxBefore(hc);

        boolean moved = false;
        boolean continueFrameFormatting = true;
        int viewIdx = startView;
        // Element and view indices advance together, but viewIdx jumps past any inserted page
        // breaks, headers, footers or notes. A call with startElement -1 and endElement 0 runs the
        // body once and formats only the single view at startView, which is how header, footer,
        // watermark and note views are laid out; continueFrameFormatting stops the loop after a
        // frame overflow or an oversized table row.
        for (int elementIdx = startElement; elementIdx < endElement && viewIdx < getChildCount() &&
                continueFrameFormatting; elementIdx++, viewIdx++)
        {
            FormattedView fv = (FormattedView) getChild(viewIdx);
            // A layout header for the first page may be inserted in front of this view; the view
            // object stays the same, only its index moves.
            viewIdx = reformatHeaderFromLayout(fv, state, data, viewIdx, startElement);
            Element element;
            // With a real element index the view must belong to that element; a mismatch means
            // views and model are out of step and formatting stops with an IllegalStateException.
            if (elementIdx != -1)
            {
                element = getElement(elementIdx);
                if (fv.getElement() == null)
                    throw new IllegalStateException("Formatted view element is null.");
                if (!fv.getElement().equals(element))
                    throw new IllegalStateException("Formatted view does not match element.");
            }
            else
                element = fv.getElement();

            // Endnotes are placed in front of an attachment page image, which moves the image view
            // further down the child list.
            if (fv instanceof ImageView && ((ImageView)fv).isAttachmentPageImage())
                viewIdx += createEndnoteView(viewIdx, data, state);

            BreakType breakBefore = ((DocumentSectionElement) element).getBreakBefore();
            // A column break before is taken here only at a paragraph start; in the last column
            // checkColumnBreak turns it into a forced page break that the page-break handling
            // below picks up.
            ColumnBreakResult breakResult = checkColumnBreak(state, data, hc, viewIdx, fv, breakBefore, true);


            breakBefore = breakResult.getBreatType();
            viewIdx = breakResult.getViewIdx();


            // Column insets are put back into the state before each view is positioned, and again
            // after it is formatted.
            state.setColumnInsetState(data.getColumnIndents());

            if (fv instanceof HeaderInstanceView)
                state.setLastHeader((AbstractPageHeaderInstance) ((HeaderInstanceView)fv).getElement());

            // An overlayed child section starts without its old alignment shift so its setPosition
            // and later vertical alignment do not add the shift twice.
            if (fv.isOverlayed() && fv instanceof DocumentSectionView)
            {
                ((DocumentSectionView)fv).mAlignShift = 0;
            }

            int currentY = hc.current();
            fv.setPosition(state, state.getColumnLeft(), currentY, hc.getAbsCurrentPageTop());
            // The height before reformatting is kept so a change in height can mark this and all
            // later views of the run for repainting.
            int oriHeight = fv.getHeight();

            // Outside rebalancing every view is fully reformatted. While rebalancing, views after
            // the rebalancing start index are fully reformatted, and earlier pagebreakable views
            // only get a partial reformat.
            if (!data.isRebalancingColumns())
                fv.reformat(state);
            else if (viewIdx > data.getRebalancingViewIndex())
                fv.reformat(state);
            else if (fv instanceof PagebreakableView)
                ((PagebreakableView) fv).partialReformat(state, data, false);

            state.setFirstColumnSpaceBefore(fv);
            state.setColumnInsetState(data.getColumnIndents());

            afterViewFormatted(fv);
            moved |= oriHeight != fv.getHeight();

            // The section's width grows to the right edge of the widest child view.
            int width = fv.getRelRight();
            if (width > mWidth)
                mWidth = width;

            calculateOverlayedProperties(hc, fv);

            boolean isFooter = fv instanceof HeaderInstanceView && ((HeaderInstanceView) fv).isFooter();

            // Only views that take space in the page flow are checked: not overlayed, not a footer
            // and not inside a text frame.
            if (!fv.isOverlayed() && !isFooter && !isOverlayed())
            {
                int minHeight;
                // An empty view bound to the next one is measured together with the views it is
                // bound to, so the whole group moves together.
                if (fv.getChildCount() == 0 && fv.isBindWithNext())
                    minHeight = calcUnbreakedHeight(state, data, hc, viewIdx, fv, currentY);
                else
                    minHeight = fv.getMinSpace(state);

                // A page break is forced when the view does not fit and cannot be split, or when
                // even its minimum height does not fit. With three columns this becomes a column
                // break in columns 0 and 1 and stays a page break in column 2.
                if (hc.hasNoSpaceFor(fv.getHeight(), true) && !(fv instanceof PagebreakableView) || hc.hasNoSpaceFor(minHeight, true))
                {
                    breakBefore = BreakType.PAGE_BREAK_FORCED;
                    if (mSection.getColumnCount() > 1 && state.getCurrentColumn() < mSection.getColumnCount() - 1)
                        breakBefore = BreakType.COLUMN_BREAK;
                }
            }

            CommandBox boxStart = null;

            DocumentSectionElement sectionElement = (DocumentSectionElement) element;
            BreakType pageBreakAfter = sectionElement.getBreakAfter();
            // A break after counts as manual when it was not set from the model.
            boolean pageBreakAfterManual = !sectionElement.isBreakAfterSetFromModel();

            // A break after left pending by an earlier element is applied only before a view that
            // can carry the page start: an image or a view with height, outside headers and
            // footers, or an element that itself ends with a page break or has a top line
            // distance. Otherwise it stays pending for a later element.
            boolean canHandleBreakBefore = (fv instanceof ImageView || fv.getHeight() > 0) && !state.isInsideHeaderFooter();
            if (!isOverlayed() && (canHandleBreakBefore
                                    || BreakType.isPageBreak(pageBreakAfter) ||
                                    (sectionElement instanceof Paragraph && ((Paragraph) sectionElement).getTopLineDistance() != null)))
            {
                BreakType pendingBreakAfter = state.getPendingBreakAfter();
                boolean pendingBreakAfterManual = state.isPendingBreakAfterManual();

                // The pending break is cleared before it is handled so it cannot be applied a
                // second time by a later view.
                state.setPendingBreakAfter(BreakType.NONE, false);
                viewIdx = handleParagraphBreakBefore(state, data, hc, manualColumnBreak, elementIdx, viewIdx, fv, pendingBreakAfter, state.getPendingBreakAfterDocumentPosition(), pendingBreakAfterManual);
            }

            // The element's own break before is handled after the pending one, at the view's
            // document start offset.
            viewIdx = handleParagraphBreakBefore(state, data, hc, manualColumnBreak, elementIdx, viewIdx, fv, breakBefore, fv.getDocumentStartOffset(), !sectionElement.isBreakBeforeSetFromModel());

            // After a page break before, a paragraph reopens the command box it belongs to at the
            // top of the new page; otherwise a box start remembered from a previous page break
            // after is used once and then cleared.
            if (BreakType.isPageBreak(breakBefore) && !data.isRebalancingColumns())
            {
                if (fv.getElement() instanceof Paragraph)
                    boxStart = findBoxStart((Paragraph) fv.getElement());
            }
            else
            {
                boxStart = data.getLastParagraphBoxStart();
                data.setLastParagraphBoxStart(null);
            }

            if (boxStart != null)
                createCommandBoxViewInParagraphView((ParagraphView) fv, boxStart, elementIdx);

            // Runs once per view but can repeat: when a view is split or moved by a break, k is
            // left one below the updated viewIdx, so the increment lands on the remainder view at
            // its new index and that remainder is checked against the new page or column.
            FormattedView originalView = fv;
            for (int k = viewIdx; k == viewIdx; k++)
            {
                boolean addViewHeight = true;
                View v = getChild(k);
                fv = (FormattedView) v;
                if (fv instanceof PagebreakableView)
                {
                    // The height includes the views this one is bound to, so a group that cannot
                    // fit together triggers a break.
                    int height = calcUnbreakedHeight(state, data, hc, viewIdx, fv, currentY);
                    boolean needBreak = hc.hasNoSpaceFor(height, false);

                    // A view is split line by line only if it is in the flow, needs a break or
                    // demands one inside, has lines, is not in a frame without overflow handling,
                    // and either page breaks are being laid out outside rebalancing or another
                    // column remains.
                    if (!v.isOverlayed() && (needBreak || fv.isPagebreakInsideNeeded()) &&
                            fv.getChildCount() > 0 && (!isOverlayed() || isFrameWithVerticalOverflow()) &&
                            (formatPagebreaks && !data.isRebalancingColumns() || data.getColumnIdx() + 1 < mSection.getColumnCount()))
                    {
                        addViewHeight = false;

                        // A view that binds its lines is never split on a page that already has
                        // content; its first line fails the fit test and the whole view moves.
                        boolean protectedParagraph = fv.isBindLines() && !hc.isEmptyPage();
                        // Snapshot of the counter before the view, restored when the whole view
                        // moves to the next page or column.
                        HeightCounter mark = new HeightCounter(hc);
                        hc.setHadNonBindedRow(false);
                        int cnt = v.getChildCount();
                        // needBreakPar is true when the view alone, not just its bound group,
                        // fails to fit.
                        boolean needBreakPar = needBreak && hc.hasNoSpaceFor(fv.getHeight(), false);
                        hc.add(fv.getSpaceBefore(), false);
                        boolean addSpaceAfter = true;
                        int orphans = fv.getOrphans();
                        int widows = fv.getWidows();
                        int boxLines = 0;
                        // Lines are added one by one until the first that cannot stay on this
                        // page; that line index becomes the split point.
                        for (int j = 0; j < cnt; j++)
                        {
                            View line = v.getChild(j);
                            if (line instanceof CommandBoxLineView)
                                boxLines++;
                            FormattedView lineView = (FormattedView) line;
                            int lineHeight = line.getHeight();
                            // When the bound group does not fit but the view alone would, the
                            // break goes before the last text line so that line travels with the
                            // following view; the same happens when the view alone fails to fit
                            // while footnotes take space on the page.
                            boolean needBreakBeforeLastLine = needBreak && isLastTextLine(j, fv) &&
                                    (!needBreakPar || fv.isBindWithNext() && getNextSibling(fv) != null);
                            needBreakBeforeLastLine |= needBreakPar && isLastTextLine(j, fv) &&
                                    hc.getFootnotesHeight() != 0;
                            // A line stays on the page only if it fits with its footer height,
                            // widow protection does not move it (except for the first text line on
                            // a page without text), no forced last-line break applies, the line
                            // needs no break before, the view is not protected, and a table row
                            // also passes the stricter fit test.
                            if (!hc.hasNoSpaceFor(lineHeight + lineView.getFooterHeight(state), true) &&
                                    (widows <= 0 || !fv.checkProtectWidows(j, widows) || (j - boxLines <= 0 && !mark.isPageHasText())) &&
                                    !needBreakBeforeLastLine &&
                                    !lineView.isPagebreakBefore(j, hc, state) &&
                                    !protectedParagraph &&
                                    !(lineView instanceof TableRowView && hc.hasNoSpaceFor(lineHeight + lineView.getFooterHeight(state), false))
                            )
                            {
                                // Accepted lines add their height, mark the page as holding text,
                                // track whether only table header rows are on the page, and pass
                                // their notes on to the counter.
                                if (!fv.isOverlayed())
                                {
                                    hc.add(lineHeight, false);
                                    hc.setPageHasText(true);
                                    hc.setOnlyTableHeaderRowOnPage(lineView instanceof TableRowView && ((TableRowView)lineView).isInHeader());
                                    if (state.hasNotes() && lineView instanceof NoteContainer)
                                        ((NoteContainer) lineView).propagateNotes(this, hc, state);
                                }
                            }
                            else
                            {
                                if (orphans > 0 && fv.checkProtectOrphans(j - boxLines, orphans) && mark.isPageHasText())
                                {
                                    // orphans protection: break before the first line
                                    if (state.hasNotes())
                                    {
                                        for (int ii = 0; ii < j; ii++)
                                        {
                                            View child = v.getChild(ii);
                                            if (child instanceof NoteContainer)
                                                ((NoteContainer) child).releaseNoteViews(state);
                                        }
                                    }
                                    j = 0;
                                    line = v.getChild(0);
                                    lineView = (FormattedView) line;
                                    lineHeight = line.getHeight();
                                }
                                boolean automaticBreak = false;
                                addSpaceAfter = false; // row doesn't fit
                                int bindedHeight = 0;
                                FormattedView newParagraph;
                                // The split point counts only text lines; command box lines before
                                // it are subtracted, so 0 means no text line fits here.
                                if (j - boxLines == 0)
                                {
                                    // On a page without text the first line is larger than an
                                    // empty page: an ordinary view is kept unsplit with its full
                                    // height, while a table row is reported as an error and
                                    // formatting of the frame stops.
                                    if (!mark.isPageHasText())
                                    {
                                        addViewHeight = true; // first line too big for empty page
                                        if (!(lineView instanceof TableRowView) || data.isRebalancingColumns())
                                            break;
                                        MTextFormatException ex = new MTextFormatException(MTextFormattingErrorType.TABLE_ROW_TOO_BIG,
                                                "Table row height too big, exceeding empty page height.",
                                                getDocumentView().getViewFactory().getResourceString(
                                                        "ViewStringsTABLE_ROW_TOO_BIG_ERROR"));
                                        getDocument().addError(ex, false);
                                        continueFrameFormatting = false;
                                    }
                                    // The whole view leaves its place and comes back as
                                    // newParagraph after the break; the box of the preceding
                                    // paragraph is closed and the counter is restored to where it
                                    // was before this view.
                                    newParagraph = (FormattedView) removeChild(k);
                                    if (k > 0 && getChild(k - 1) instanceof ParagraphView)
                                        ((ParagraphView) getChild(k - 1)).closeBox(mark);
                                    hc.copyFrom(mark);
                                    // The bound group height is remembered so breakColumn can use
                                    // it as the rebalancing correction.
                                    if (fv.isBindWithNext())
                                        bindedHeight = height;
                                }
                                else
                                {
                                    // A table row that does not fit even though only header rows
                                    // are on the page could not fit on any page, so it is reported
                                    // as an error.
                                    if (hc.isOnlyTableHeaderRowOnPage() && lineView instanceof TableRowView && !data.isRebalancingColumns())
                                    {
                                        addViewHeight = true; // table header row plus actual row too big for empty page
                                        MTextFormatException ex = new MTextFormatException(MTextFormattingErrorType.TABLE_ROW_TOO_BIG,
                                                "Table row height too big, exceeding empty page height.",
                                                getDocumentView().getViewFactory().getResourceString(
                                                        "ViewStringsTABLE_ROW_TOO_BIG_ERROR"));
                                        getDocument().addError(ex, false);
                                        continueFrameFormatting = false;
                                    }
                                    // insertPageBreak keeps lines before j in this view and
                                    // returns the remainder; one more child follows, so viewIdx
                                    // and k advance by one.
                                    newParagraph = ((PagebreakableView) fv).insertPageBreak(j, hc, state);
                                    viewIdx++;
                                    k++;
                                    automaticBreak = true;
                                    if (state.hasNotes() && fv instanceof NoteContainer)
                                        ((NoteContainer) fv).propagateNotes(this, hc, state);
                                }
                                CommandBox newParCommandBox = null;
                                // An automatic column break is used when the section has another
                                // column and either the current column already holds content or
                                // this is not the first column.
                                if (!manualColumnBreak && data.getColumnIdx() + 1 < mSection.getColumnCount()
                                        && (hc.columnHeight() > 0 || data.getColumnIdx() > 0
                                    ))
                                {
                                    // Footnotes collected in the current column are placed before
                                    // the column changes.
                                    viewIdx += createFootnoteView(viewIdx, data, state);
                                    setCurrentColumn(data.getColumnIdx() + 1, state, data);
                                    newParagraph.setColumn(data.getColumnIdx());
                                    // A remainder that starts inside a paragraph is recorded so a
                                    // rebalancing pass can remove it and split the view again.
                                    if (j > 0) // new paragraph not at column start
                                        removeOnRebalancing.add(newParagraph);
                                    breakColumn(data, hc, false, state, newParagraph, viewIdx, bindedHeight);
                                    k = viewIdx - 1;
                                }
                                else
                                {
                                    // The command box open at the paragraph is remembered so it
                                    // can be repeated at the top of the remainder on the new page.
                                    if (fv instanceof ParagraphView && element instanceof Paragraph)
                                        newParCommandBox = findBoxStart((Paragraph) element);
                                    if(!isOverlayed())
                                    {
                                        // Columns restart on the new page unless the section uses
                                        // manual column breaks; the returned view count keeps both
                                        // indices pointing at the remainder.
                                        int viewsAdded = newPageBreak(viewIdx, lineView.getDocumentStartOffset(), data, state, elementIdx,
                                            !manualColumnBreak, // restartColumns
                                            BreakType.PAGE_BREAK_FORCED, automaticBreak, // breakType, automatic
                                            false, null);
                                        viewIdx += viewsAdded;
                                        k += viewsAdded - 1;
                                    }
                                    else if (isFrameWithVerticalOverflow())
                                    {
                                        // A text frame with overflow handling stops filling here;
                                        // only the ERROR overflow type also records a formatting
                                        // error.
                                        if (OverflowType.ERROR.equals(((DocumentSection) mSection).getVerticalOverflow()))
                                        {
                                            MTextFormatException ex = new MTextFormatException(MTextFormattingErrorType.TEXT_FRAME_VERTICAL_OVERFLOW_ERROR,
                                                    "Text frame height exceeded defined size",
                                                    getDocumentView().getViewFactory().getResourceString(
                                                            "ViewStringsTEXT_FRAME_VERTICAL_OVERFLOW_ERROR"));
                                            getDocument().addError(ex, false);
                                        }
                                        continueFrameFormatting = false;
                                    }
                                }
                                state.setColumnInsetState(data.getColumnIndents());
                                newParagraph.setPosition(state.getColumnLeft(), hc.current());
                                if (newParagraph instanceof ParagraphView && ((ParagraphView) newParagraph).getParagraph().isNeedReformatAfterHeader())
                                    ((ParagraphView) newParagraph).resetLastFormatted();
                                // After a frame overflow the remainder is not added, so the frame
                                // keeps only what fits.
                                if (continueFrameFormatting) // only add formatted paragraph when we continue fragmentation
                                    addChild(viewIdx, newParagraph);
                                // Note views of every view from the remainder onward are released
                                // from the state.
                                if (state.hasNotes())
                                {
                                    for (int ii = viewIdx; ii < getChildCount(); ii++)
                                    {
                                        View child = getChild(ii);
                                        if (child instanceof NoteContainer)
                                            ((NoteContainer) child).releaseNoteViews(state);
                                    }
                                }

                                // The remainder is reformatted from scratch at its new position;
                                // only an automatic split runs afterPageBreak, and a remembered
                                // command box is inserted at its top.
                                if (newParagraph instanceof PagebreakableView)
                                {
                                    newParagraph.resetLastFormatted();
                                    ((PagebreakableView) newParagraph).partialReformat(state, data, true);
                                    if (automaticBreak)
                                        ((PagebreakableView) newParagraph).afterPageBreak(state);
                                    if (newParCommandBox != null)
                                        createCommandBoxViewInParagraphView((ParagraphView) newParagraph, newParCommandBox, elementIdx);
                                }
                                if (!newParagraph.isOverlayed())
                                {
                                    int parWidth = newParagraph.getWidth();
                                    if (parWidth + state.getColumnLeft() > mWidth)
                                        mWidth = parWidth + state.getColumnLeft();
                                }
                                // Views after the break point lose their cached layout so they are
                                // formatted again at their new positions.
                                resetLastFormattedAfter(state, k);
                                state.addRenderRegion(newParagraph.getAbsLeft(), newParagraph.getAbsTop(),
                                        newParagraph.getWidth(), newParagraph.getHeight());
                                state.setFirstColumnSpaceBefore(newParagraph);
                                break;
                            }
                        }
                        // Space after is added only when all lines stayed on the page, and only up
                        // to the required page height.
                        if (addSpaceAfter)
                        {
                            hc.addUpToRequiredPageHeight(fv.getSpaceAfter());
                        }
                    }
                }


                // don't add the height of an overlayed view.
                if (addViewHeight && !fv.isOverlayed())
                {
                    if (state.hasNotes() && fv instanceof NoteContainer)
                        ((NoteContainer) fv).propagateNotes(this, hc, state);
                    // The second argument is true only for a page header instance view.
                    hc.add(fv.getHeight(), fv instanceof HeaderInstanceView &&
                            ((HeaderInstanceView) fv).isHeader());
                }

                // An attachment page image counts as page content even though it holds no text.
                if (fv instanceof ImageView && ((ImageView)fv).isAttachmentPageImage())
                {
                    hc.setPageHasText(true);
                    state.setPageContainsText(true);
                }

                // A view with text marks the page, which later decides whether a plain PAGE_BREAK
                // produces a page break view.
                if (!state.isPageContainsText() && !isOverlayed() && addViewHeight && fv.containsText(false))
                {
                    hc.setPageHasText(true);
                    state.setPageContainsText(true);
                }
                // Once any view changed height, each view handled after it in this run is added to
                // the repaint region.
                if (moved)
                    state.addRenderRegion(fv.getAbsLeft(), fv.getAbsTop(), fv.getWidth(), fv.getHeight());
            }
            // Relatively anchored images and frames wait in the queue until the next view that is
            // neither a relatively anchored image nor a text frame takes them;
            // updateImagePositions only places them if the view formatted at this position is a
            // visible pagebreakable view with height.
            if (!data.isRebalancingColumns())
            {
                if (fv instanceof ImageView && ((ImageView) fv).isOverlayed())
                {
                    ImageView imv = (ImageView) fv;
                    if (imv.isRelativeX() || imv.isRelativeY())
                        mRelativelyPositionedImages.add(imv);
                }
                else
                {
                    if (fv instanceof DocumentSectionView)
                    {
                        DocumentSectionView dsv = (DocumentSectionView) fv;
                        if (dsv.isRelative())
                            mRelativelyPositionedImages.add(dsv);
                    }
                    else if (!mRelativelyPositionedImages.isEmpty())
                        updateImagePositions(state, hc, mRelativelyPositionedImages, originalView);
                }
            }

            // A column break after moves to the next column right away, or becomes a forced page
            // break in the last column.
            breakResult = checkColumnBreak(state, data, hc, viewIdx, fv, pageBreakAfter, false);
            pageBreakAfter = breakResult.getBreatType();
            viewIdx = breakResult.getViewIdx();

            // A page break after is not made here: it is appended to the state as pending and
            // applied before a later view or by the next section or finishLastPage. A paragraph
            // without a box end passes its box start on so it is reopened after that break.
            if (BreakType.isPageBreak(pageBreakAfter))
            {
                state.appendPendingBreakAfter(pageBreakAfter, pageBreakAfterManual, fv.getDocumentEndOffset());
                if (fv instanceof ParagraphView && ((Paragraph) element).getBoxEnd() == null)
                {
                    CommandBox commandBox = findBoxStart((Paragraph) element);
                    data.setLastParagraphBoxStart(commandBox);
                }
            }
        }

        // Only a text frame with content can be anchored on the baseline of its first line.
        if (isOverlayed() && getChildCount() > 0)
            updateTextFramePosition(state);

        // A negative paper width means none is set yet; the outermost enclosing section supplies
        // it.
        if (state.getCurrentPaperWidth() < 0)
        {
            // determine the current paper width from the outermost section
            AbstractDocumentSection section = mSection;
            while (section.getParent() instanceof AbstractDocumentSection)
                section = (AbstractDocumentSection) section.getParent();
            state.setCurrentPaperWidth(section.getOuterWidth());
        }
    }

    /**
     * Clears the cached layout of the views after viewIndex until one no longer fits into a copy
     * of the section height counter. Example: with 1000 of room and following views of 400, 500
     * and 300, the first two are reset and added, the 300 one is reset and then stops the walk.
     */
    private void resetLastFormattedAfter(FormattedState state, int viewIndex)
    {
        HeightCounter fitsToPageHC = new HeightCounter(state.sectionHeightCounter());
        for (int i = viewIndex + 1; i < getChildCount(); i++)
        {
            FormattedView fv = (FormattedView) getChild(i);
            fv.resetLastFormatted();
            if (fitsToPageHC.hasNoSpaceFor(fv.getHeight(), false))
                break;
            else
                fitsToPageHC.add(fv.getHeight(), false);
        }
    }

    /**
     * Returns whether line j is the last text line: the last child of a paragraph, the index given
     * by getLastTextLineIndex for a table, and never for any other view.
     */
    private boolean isLastTextLine(int j, FormattedView fv)
    {
        if (fv instanceof ParagraphView)
        {
            if (j == fv.getChildCount() - 1) return true;
            else return false;
        }
        else if (fv instanceof TableView)
        {
            if (j == ((TableView) fv).getLastTextLineIndex()) return true;
            else return false;
        }
        else
            return false;
    }


    /**
     * Before the first content-bearing view on the first page, asks the document view for a page
     * header when the section's header comes from the layout, and inserts it in front of that
     * view. The flag in the state is cleared after the first qualifying view, even if no header
     * was produced.
     */
    private int reformatHeaderFromLayout(FormattedView fv, FormattedState state,
                                         DocumentSectionReformatData data, int startView, int startElement)
    {
        if (!isOverlayed() && state.isFormatInitialLayoutHeaderOccurrence() && !state.isInsideHeaderFooter())
        {
            // check whether a layout header has to be used on the first page
            boolean shouldCheckLayoutHeader = fv instanceof ImageView || fv instanceof AbstractDocumentSectionView;
            // only do it when the paragraph is containing something
            // or has a top line distance
            if (fv instanceof ParagraphView)
            {
                Paragraph par = (Paragraph) fv.getElement();
                // A paragraph only qualifies when hasAnyText finds content in its range or it has
                // a top line distance; empty paragraphs are skipped.
                if (par.hasAnyText(par.getStartOffset(), par.getEndOffset(), 2) ||
                        par.isPropertySet("TOP_LINE_DISTANCE"))
                    shouldCheckLayoutHeader = true;
            }

            if (shouldCheckLayoutHeader)
            {
                ParentedElement element = (ParentedElement) fv.getElement();
                int documentPos = element.getDocumentOffset();
                // The document position is moved to the first letter child. Example: an element at
                // offset 100 whose first letter is child 3 uses position 103.
                for (int i = 0; i < element.getChildCount(); i++)
                {
                    if (element.getChild(i) instanceof Letter)
                    {
                        documentPos = element.getDocumentOffset() + i;
                        break;
                    }
                }
                HeightCounter hc = data.getHeightCounter();
                // Only on a still empty page; the inserted header views also shift the rebalancing
                // start index so a rebalancing pass begins after them.
                if (mSection instanceof DocumentSection && hc.isEmptyPage() && isHeaderFromLayout())
                {
                    PageBreakResult afterPageBreakResult = getDocumentView().fireAfterPageBreak(state.getPageNum(), documentPos, documentPos, false, null, PageBreakListener.HeaderType.HEADER);
                    if (afterPageBreakResult != null && afterPageBreakResult.getPageHeaderInstance() != null)
                    {
                        int headerViewCount = formatHeaderInstance(afterPageBreakResult.getPageHeaderInstance(), startView, data, state, PageBreakListener.HeaderType.HEADER, true);
                        startView += headerViewCount;
                        data.setRebalancingViewIndex(data.getRebalancingViewIndex() + headerViewCount);
                    }
                    // The header may change the usable page height, so the counter takes the
                    // section's page heights again.
                    hc.updatePageHeight(getPageHeight());
                    hc.setPhysicalPageHeight(getPhysicalPageHeight());
                }
                state.setFormatInitialLayoutHeaderOccurrence(false);
            }
        }
        return startView;
    }

    /**
     * Runs the section-start work once per reformat data. A page numbering or footnote numbering
     * restart is applied at once on an empty page and otherwise stored in the data for
     * newPageBreak. A top-level section then handles the break after left by the previous section
     * and its own break before, then forces a page break when its minimum space does not fit.
     */
    public int handleFirstReformat(FormattedState state, int startView, int startElement, DocumentSectionReformatData data, HeightCounter hc)
    {
        initHeightCounter(state, data);
        if (data.isFirstReformat())
        {
            data.setFirstReformat(false);
            if (mSection instanceof DocumentSection)
            {
                // The page side processor is told about the section start before any page break of
                // this section is laid out.
                state.getPageSideProcessor().processSectionStart((DocumentSection) mSection);
                Integer pageNumberStart = ((DocumentSection) mSection).getPageNumberStart();
                Integer footnoteNumberStart = ((DocumentSection) mSection).getFootnoteNumberStart();
                if (hc.isEmptyPage())
                {
                    if (pageNumberStart != null)
                    {
                        state.setPagePosition(PageNumberProvider.PagePosition.FIRST);
                        int documentPos = getDocumentStartOffset() + startElement;
                        // document position 0 is not used for the page fields
                        if (documentPos == 0) documentPos++;

                        // The running numbering range is closed first, then the page number
                        // restarts and page fields are written for the new number.
                        boolean finishedPageNumber = finishPageNumberingSection(state, data, state.getPageNum(), documentPos, true, false);
                        state.setPageNum(pageNumberStart);
                        getDocumentView().addPageField(documentPos, state.getPageNum(), true);
                        getDocumentView().addPageField(documentPos, state.getPageNum(), false);
                        data.setPageNumberStartReset(true);

                        // When the new number equals IGNORE_HEADER_PAGENUM no header is requested
                        // here.
                        if (pageNumberStart.intValue() != IGNORE_HEADER_PAGENUM)
                        {
                            PageBreakResult afterPageBreakResult = getDocumentView().fireAfterPageBreak(
                                    state.getPageNum(), documentPos, documentPos, false, null, PageBreakListener.HeaderType.HEADER);
                            if (afterPageBreakResult != null && afterPageBreakResult.getPageHeaderInstance() != null)
                            {
                                startView += formatHeaderInstance(afterPageBreakResult.getPageHeaderInstance(),
                                        startView, data, state, PageBreakListener.HeaderType.HEADER, finishedPageNumber);
                            }
                        }

                        hc.updatePageHeight(getPageHeight());
                        hc.setPhysicalPageHeight(getPhysicalPageHeight());
                    }

                    if (footnoteNumberStart != null)
                    {
                        getDocument().getNoteManager().setAutoFootnoteNumber(footnoteNumberStart);
                        state.setLastAddedAutoIncreamentNumber(footnoteNumberStart);
                    }
                }
                else
                {
                    // On a page that already has content the restart waits until the next page
                    // break of this section.
                    data.setPageNumberStart(pageNumberStart);
                    data.setFootnoteNumberStart(footnoteNumberStart);
                }
            }
            if (!isOverlayed() && mSection.getParent() == null)
            {
                View prev = mParent.getPrevSameClassSibling(this);
                if (prev instanceof DocumentSectionView)
                {
                    DocumentSectionView prevSectionView = (DocumentSectionView) prev;
                    // The first page inset adds up the previous section's first and last page
                    // insets, and the previous section's last page inset is set to the sum, so
                    // both views agree on the shared page.
                    mFirstPageTopInset += prevSectionView.mLastPageTopInset + prevSectionView.mFirstPageTopInset;
                    prevSectionView.mLastPageTopInset = mFirstPageTopInset;
                    state.setPreviousSectionView(prevSectionView);
                }

                BreakType pendingBreakAfter = state.getPendingBreakAfter();
                boolean pendingBreakAfterManual = state.isPendingBreakAfterManual();
                int pendingBreakAfterDocumentPosition = state.getPendingBreakAfterDocumentPosition();
                // The previous section's pending break after is cleared from the state and handled
                // here as a break before this section, with top insets updated.
                state.setPendingBreakAfter(BreakType.NONE, false);

                startView = handleSectionBreakBefore(state, startView, startView, pendingBreakAfterDocumentPosition, data,
                        pendingBreakAfter, true, pendingBreakAfterManual);
            }
            BreakType breakBefore = ((DocumentSection) mSection).getBreakBefore();

            startView = handleSectionBreakBefore(state, startView, data, breakBefore,
                    !((DocumentSection) mSection).isPropertySetFromModel(DocumentSectionProperty.BREAK_BEFORE));

            Integer minSpace = ((DocumentSection) mSection).getMinSpace();
            // Example: a minimum space of 2000 with 1500 left on the page starts the section on a
            // new page.
            if (minSpace != null && minSpace > 0)
            {
                boolean needPageBreak = hc.hasNoSpaceFor(minSpace, true);
                if (needPageBreak)
                    startView = handleSectionBreakBefore(state, startView, data, BreakType.PAGE_BREAK, false);
            }
            // The previous section link set above is only needed for the breaks in this method.
            state.setPreviousSectionView(null);
            setCurrentColumn(0, state, data);
            data.setPageNumberStartReset(false);
        }
        return startView;
    }

    /**
     * True when the section itself reports no page header but the one-argument lookup with true
     * does; callers treat that as a header coming from the layout.
     */
    private boolean isHeaderFromLayout()
    {
        if (!((DocumentSection) mSection).isPageHeaderSet() &&
                ((DocumentSection) mSection).isPageHeaderSet(true))
            return true;
        return false;
    }

    /**
     * Extends this view's overlay rectangle so it covers the overlay of an overlayed child or a
     * child with an overlay, shifted into this view's coordinates. Example: a stored left of 200
     * and width of 100 with a child left of 150 gives a shift of 50, left 150 and width 150.
     */
    private void calculateOverlayedProperties(HeightCounter hc, FormattedView fv)
    {
        // update the overlayed properties only if the current view is overlayed
        // or has an overlay. Otherwise the overlayedLeft property still has the
        // default Integer.MAX_VALUE.
        boolean isOverlayed = fv.isOverlayed();
        if (isOverlayed || fv.hasOverlay())
        {
            // The counter receives the child's bottom unshifted, while the rectangle uses values
            // shifted by mTop and mLeft.
            int innerOverlayedBottom = fv.getOverlayedBottom();
            int overlayedBottom = innerOverlayedBottom + mTop;
            int overlayedTop = fv.getOverlayedTop() + mTop;
            int overlayedLeft = fv.getOverlayedLeft() + mLeft;
            hc.addOverlay(innerOverlayedBottom);
            // Integer.MAX_VALUE marks a rectangle that has not been set yet; it is only moved left
            // or up once it holds a value.
            if (overlayedLeft < mOverlayedLeft && mOverlayedLeft != Integer.MAX_VALUE)
            {
                int shift = mOverlayedLeft - overlayedLeft;
                mOverlayedLeft = overlayedLeft;
                mOverlayedWidth += shift;
            }
            if (overlayedTop < mOverlayedTop && mOverlayedTop != Integer.MAX_VALUE)
            {
                int shift = mOverlayedTop - overlayedTop;
                mOverlayedTop = overlayedTop;
                mOverlayedHeight += shift;
            }
            mOverlayedHeight = Math.max(mOverlayedHeight, overlayedBottom - mOverlayedTop);
            mOverlayedWidth = Math.max(mOverlayedWidth, fv.getOverlayedRight() - mOverlayedLeft);
        }
    }

    /**
     * Applies a page break before a view, then repositions and reformats the view at the top of
     * the new page. Nothing happens for other break types, during rebalancing or inside headers
     * and footers.
     */
    private int handleParagraphBreakBefore(FormattedState state, DocumentSectionReformatData data, HeightCounter hc,
                                           boolean manualColumnBreak, int elementIdx, int viewIdx, FormattedView fv,
                                           BreakType breakBefore, int documentPosition, boolean manualBreak)
    {
        if (BreakType.isPageBreak(breakBefore) && !data.isRebalancingColumns() && !state.isInsideHeaderFooter())
        {

            Point nextPageSizeOverride = null;
            if(fv.getElement() instanceof Image)
            {
                Image image = (Image)fv.getElement();
                // An attachment page bitmap can set the size of the next page when the section
                // uses attachment page sizes. If only one of attachment width or height is
                // configured, the image takes that value and the bitmap's other dimension.
                if(image.isAttachmentPageImage() && image.getImageData() instanceof BitmapImageData)
                {
                    DocumentSection documentSection = (DocumentSection) getElement();
                    boolean useAttachPageSize = Boolean.TRUE.equals(documentSection.getUseAttachmentPageSizes());
                    if(useAttachPageSize)
                    {
                        BitmapImageData bitmapImageData = (BitmapImageData)image.getImageData();
                        nextPageSizeOverride = new Point(bitmapImageData.getWidth(), bitmapImageData.getHeight());
                        Integer attachmentWidth = documentSection.getAttachmentWidth();
                        Integer attachmentHeight = documentSection.getAttachmentHeight();
                        if(attachmentWidth == null && attachmentHeight != null)
                            image.intSetImageSize(new de.dorrevia.mtext.editor.device.Point(nextPageSizeOverride.x, attachmentHeight));
                        if(attachmentWidth != null && attachmentHeight == null)
                            image.intSetImageSize(new de.dorrevia.mtext.editor.device.Point(attachmentWidth, nextPageSizeOverride.y));
                    }
                }

            }
            viewIdx += newPageBreak(viewIdx, documentPosition, data, state, elementIdx, !manualColumnBreak /* restartColumns */,
                    breakBefore, false, manualBreak, nextPageSizeOverride);

            // The view's notes are released because they belonged to the previous page; the view
            // is then reformatted on the new page.
            if (fv instanceof NoteContainer)
                ((NoteContainer) fv).releaseNoteViews(state);
            fv.setPosition(state, state.getColumnLeft(), hc.current(), hc.getAbsCurrentPageTop());

            // The paragraph is formatted again on the new page, so its applied case correction is
            // carried over.
            if (fv instanceof ParagraphView)
            {
                // the paragraph is formatted again on the new page,
                // keep its applied case correction
                state.setNextCaseCorrection(((ParagraphView) fv).getCaseCorrectionApplied());
            }
            fv.reformat(state);

            if (fv.isOverlayed())
                updateOverlayedSize(fv);
        }
        return viewIdx;
    }

    /**
     * Makes a page break at the start of the section with columns restarting. With updateTopInsets
     * it finds the first page break view from startView and derives this section's first page top
     * inset from it, copying the value into the previous section view's last page top inset.
     */
    private int handleSectionBreakBefore(FormattedState state, int viewIndex, int startView, int documentPosition,
                                         DocumentSectionReformatData data, BreakType breakBefore, boolean updateTopInsets, boolean manualBreak)
    {
        if (BreakType.isPageBreak(breakBefore))
        {
            int viewsAdded = newPageBreak(viewIndex, documentPosition, data, state, 0,
                    true /* restartColumns */, breakBefore, false, manualBreak, null);
            if(updateTopInsets)
            {
                PageBreakView pageBreakView = null;
                if (viewsAdded > 0)
                {
                    for (int i = startView; i < getChildCount(); i++)
                    {
                        View child = getChild(i);
                        if (child instanceof PageBreakView)
                        {
                            pageBreakView = (PageBreakView) child;
                            break;
                        }
                    }
                }

                if(!isOverlayed() && pageBreakView != null)
                {
                    // adjust the page top inset of the previous document section
                    // view for the first page of the current document section view.
                    View prev = mParent.getPrevSameClassSibling(this);
                    if (prev instanceof DocumentSectionView)
                    {
                        // The inset is the used part of the break view, its height minus the
                        // remaining height, minus its relative bottom.
                        mFirstPageTopInset= -pageBreakView.getRelBottom() +
                            (pageBreakView.getHeight() - pageBreakView.getRemainingHeight());
                        ((DocumentSectionView) prev).mLastPageTopInset = mFirstPageTopInset;
                    }
                }
            }

            startView += viewsAdded;
        }
        return startView;
    }

    /**
     * Uses the section's start offset as the document position and always updates top insets.
     */
    private int handleSectionBreakBefore(FormattedState state, int startView, DocumentSectionReformatData data, BreakType breakBefore, boolean manualBreak)
    {
        return handleSectionBreakBefore(state, startView, startView, mSection.getStartOffset(), data, breakBefore, true, manualBreak);
    }

    /**
     * Handles a column break: always for a break after, and for a break before only when the view
     * is a paragraph showing its start, so later parts of a split paragraph do not break again. In
     * the last column the break becomes a forced page break; the caller gets the possibly changed
     * type and the index after inserted footnotes.
     */
    private ColumnBreakResult checkColumnBreak(FormattedState state, DocumentSectionReformatData data,
                                               HeightCounter hc, int viewIdx, FormattedView fv, BreakType breakType, boolean isBreakBefore)
    {
        if (BreakType.COLUMN_BREAK.equals(breakType)
                && (!isBreakBefore || fv instanceof ParagraphView && ((ParagraphView)fv).isShowingParagraphStart()))
        {
            if (data.getColumnIdx() + 1 < mSection.getColumnCount())
            {
                // Footnotes of the finished column are placed first, then the counter moves to the
                // next column as a manual break.
                viewIdx += createFootnoteView(viewIdx, data, state);
                setCurrentColumn(data.getColumnIdx() + 1, state, data);
                breakColumn(data, hc, true, state, fv, viewIdx, 0);
            }
            else breakType = BreakType.PAGE_BREAK_FORCED;
        }
        return new ColumnBreakResult(breakType, viewIdx);
    }

    /**
     * Inserts the section watermark once, before any text is on the page, and returns how many
     * views were added.
     */
    private int reformatWatermarkView(FormattedState state, int startElement, int endElement, int startView, DocumentSectionReformatData data)
    {
        DocumentView documentView = getDocumentView();
        DocumentSection section = (DocumentSection) getSection();
        WatermarkDefinition watermark = section.getWatermark();
        if (watermark != null && state.isFormatInitialWatermarkOccurrence() && !state.isPageContainsText())
        {
            PageBreakResult afterPageBreakResult = documentView.fireAfterPageBreak(state.getPageNum(),
                    getDocumentStartOffset(), getDocumentStartOffset(), false, null, PageBreakListener.HeaderType.WATERMARK);
            if (afterPageBreakResult != null)
            {
                WatermarkInstance watermarkInstance = afterPageBreakResult.getWatermarkInstance();

                if (watermarkInstance != null)
                {
                    // The initial watermark flag is cleared only when a watermark instance was
                    // actually formatted.
                    state.setFormatInitialWatermarkOccurrence(false);
                    return formatHeaderInstance(afterPageBreakResult.getWatermarkInstance(), startView, data, state,
                            PageBreakListener.HeaderType.WATERMARK, false);
                }
            }
        }
        return 0;
    }


    /**
     * Returns the height that pushed a column to its next: the bound group height when given,
     * otherwise the minimum unbreakable height of the view, moving to the following views while
     * that height is 0. Example: views with minimum heights 0 and 240 give 240.
     */
    private int calcRebalancingCorrection(FormattedState formattedState, DocumentSectionReformatData data,
                                          FormattedView fv, int viewIndex, int bindedHeight)
    {
        int result = bindedHeight != 0 ? bindedHeight : fv.calculateMinUnbreakedHeight(formattedState, data, true);
        while (result == 0 && viewIndex + 1 < getChildCount())
        {
            fv = (FormattedView) getChild(++viewIndex);
            result = fv.calculateMinUnbreakedHeight(formattedState, data, true);
        }
        return result;
    }


    /**
     * Measures the height a view needs without a break, including its footer height; for a view
     * bound to the next one, it also adds the views it is bound to. The followers are measured
     * with a copy of the counter installed in the state, and the state's counter, footnote view
     * and footnote number are restored in the finally block.
     */
    private int calcUnbreakedHeight(FormattedState state, DocumentSectionReformatData data, HeightCounter hc, int viewIdx, FormattedView fv, int currentY)
    {
        int height = fv.getHeight() + fv.getFooterHeight(state);
        boolean haveBreakPossibility = !fv.isBindLines();

        if (fv.isBindWithNext() && !isBreak(((DocumentSectionElement) fv.getElement()).getBreakAfter()))
        {
            HeightCounter hcCalc = new HeightCounter(hc);
            hcCalc.add(height, false);
            HeightCounter oldHeightCounter = state.sectionHeightCounter();
            FootnoteView oldFootnoteView = state.storeFootnoteView();
            int mCurrentFootnoteNumber = getDocument().getNoteManager().getCurrentNoteNumber(NoteType.FOOT_NOTE);
            state.setSectionHeightCounter(hcCalc);
            try
            {
                int y = currentY;
                int lastAddedHeight = 0;
                // The walk stops at the first follower with a break before, or when the
                // accumulated height no longer fits on the page.
                for (int l = viewIdx + 1; l < getChildCount() && !hc.hasNoSpaceFor(height, false); l++)
                {
                    FormattedView vv = (FormattedView) getChild(l);
                    if (isBreak(((DocumentSectionElement) vv.getElement()).getBreakBefore()))
                        break;
                    else
                    {
                        if (!vv.isOverlayed())
                        {
                            vv.setPosition(state, state.getColumnLeft(), y, hcCalc.getAbsCurrentPageTop());
                            int minUnbreakedHeight = vv.calculateMinUnbreakedHeight(state, data, false);
                            int formattedHeight = vv.getFormattedHeight() + vv.getFooterHeight(state);
                            // A follower counts fully when it fits, is bound to the next view and
                            // cannot get smaller by breaking; otherwise only its minimum
                            // unbreakable height counts.
                            if (!hcCalc.hasNoSpaceFor(formattedHeight, false) &&
                                    vv.isBindWithNext() &&
                                    (minUnbreakedHeight >= formattedHeight
                                            || formattedHeight <= 0
                                            || vv.isBindLines()) &&
                                    !hcCalc.hasNoSpaceFor(minUnbreakedHeight, false))
                            {
                                lastAddedHeight = formattedHeight;
                            }
                            else
                                lastAddedHeight = minUnbreakedHeight;
                            haveBreakPossibility |= !vv.isBindLines();
                            height += lastAddedHeight;
                            y += lastAddedHeight;
                            hcCalc.add(lastAddedHeight, false);

                            // Stops at the first visible view that ends the binding, breaks after,
                            // or could be broken inside; invisible paragraphs never end the group.
                            if ((!vv.isBindWithNext() ||
                                    isBreak(((DocumentSectionElement) vv.getElement()).getBreakAfter()) ||
                                    (minUnbreakedHeight < formattedHeight && formattedHeight > 0 && !vv.isBindLines()))
                                    && (!(vv instanceof ParagraphView) || !ParagraphView.isInvisibleParagraph(vv)))
                            {
                                // stop at the first visible view that ends the binding
                                // or can be broken
                                break;
                            }
                        }
                    }
                }
                // On an empty page, a group that does not fit and has no break point anywhere is
                // measured without its last member.
                if (hc.isEmptyPage() && hc.hasNoSpaceFor(height, false) && !haveBreakPossibility)
                {
                    height -= lastAddedHeight;
                }
            }
            finally
            {
                state.setSectionHeightCounter(oldHeightCounter);
                state.setFootnoteView(oldFootnoteView);
                getDocument().getNoteManager().setAutoFootnoteNumber(mCurrentFootnoteNumber);
            }
        }
        return height;
    }

    private Document getDocument()
    {
        return (Document) getDocumentView().getElement();
    }

    private boolean isBreak(BreakType breakType)
    {
        // Column breaks count as breaks here as well as every page break type.
        if (BreakType.isPageBreak(breakType) || breakType == BreakType.COLUMN_BREAK)
            return true;
        return false;
    }

    /**
     * A box end takes one line spacing of the section font, added to both the counter and this
     * view's height.
     */
    private void formatBoxAfter(HeightCounter hc)
    {
        CommandBox boxEnd = ((DocumentSection) mSection).getBoxEnd();
        if (boxEnd != null)
        {
            int lineHeight = mSection.getFont().getLineSpacing();
            hc.add(lineHeight, false);
            mHeight += lineHeight;
        }
    }

    /**
     * A box start reserves one line spacing of the section font at the current position in the
     * counter and this view.
     */
    private void formatBoxBefore(HeightCounter hc)
    {
        CommandBox box = ((DocumentSection) mSection).getBoxStart();
        if(box != null)
        {
            int lineHeight = mSection.getFont().getLineSpacing();
            hc.add(lineHeight, false);
            mHeight += lineHeight;
        }
    }

    /**
     * Uses the paragraph's own box start, or the closest box command before the paragraph's
     * document offset.
     */
    private CommandBox findBoxStart(Paragraph par)
    {
        CommandBox commandBox = par.getBoxStart();
        if (commandBox == null)
        {
            Document document = par.getDocument();
            commandBox = document.getCommands().findPreviousBoxCommand(null, par.getDocumentOffset());
        }
        return commandBox;
    }

    /**
     * Reinserts the queued relative images at addAtIdx after a forced reformat of each. The state
     * flags the loop relies on are saved first and put back in the finally block, whatever the
     * image reformat left in them.
     */
    private void addRelativeImageViews(int addAtIdx, List<FormattedView> movedImageViews, FormattedState state)
    {
        if (movedImageViews != null)
        {
            boolean forcedReformat = state.isForcedReformat();
            ColumnInsetState colState = state.getColumnInsetState();
            boolean ignoreSpaceBefore = state.isIgnoreSpaceBefore();
            boolean ignoreParSpaceBefore = state.isIgnoreParagraphSpaceBefore();
            try
            {
                state.setForcedReformat(true);
                for (FormattedView image : movedImageViews)
                {
                    image.reformat(state);
                    mViews.add(addAtIdx, image);
                    addAtIdx++;
                }
            }
            finally
            {
                state.setForcedReformat(forcedReformat);
                state.setColumnInsetState(colState);
                state.setIgnoreSpaceBefore(ignoreSpaceBefore);
                state.setIgnoreParagraphSpaceBefore(ignoreParSpaceBefore);
            }
        }
    }

    /**
     * Takes the images straight out of mViews and marks the children as unsorted; the same list is
     * returned.
     */
    private List removeRelativeImageViews(List imageBuffer)
    {
        mViews.removeAll(imageBuffer);
        mHasUnsortedChildren = true;
        return imageBuffer;
    }

    /**
     * Puts a command box line at the top of the paragraph, replacing a box line already there and
     * subtracting its height. The following lines are then stacked below it. Example: a 240 high
     * box line above lines of 300 and 300 moves them to tops 240 and 540.
     */
    private void createCommandBoxViewInParagraphView(ParagraphView parView, CommandBox commandBox, int elementIdx)
    {
        if (parView.getChild(0) != null && parView.getChild(0) instanceof CommandBoxLineView)
        {
            View view = parView.removeChild(0);
            parView.mHeight -= view.getHeight();
        }
        int linTop = 0;
        // A box command without parameters is drawn as the box before it when one exists.
        if (commandBox.getParameterCount() == 0)
        {
            CommandBox previous = CommandBoxView.findPreviousBox(commandBox);
            if (previous != null)
                commandBox = previous;
        }
        ViewFactory factory = getDocumentView().getViewFactory();
        LineView commandBoxLine = new CommandBoxLineView(parView, elementIdx, false);
        commandBoxLine.add(factory.newBoxView(commandBox), false);
        parView.addLine(0, commandBoxLine);
        linTop += commandBoxLine.getHeight();
        for (int i = 1; i < parView.getChildCount(); i++)
        {
            LineView lv = (LineView) parView.getChild(i);
            lv.setTop(linTop);
            linTop += lv.getHeight();
        }
    }

    /**
     * Keeps the column index in the state and in the reformat data equal.
     */
    private void setCurrentColumn(int columnIdx, FormattedState state, DocumentSectionReformatData data)
    {
        state.setCurrentColumn(columnIdx);
        data.setColumnIdx(columnIdx);
    }

    /**
     * Completes a reformat run: places endnotes and the box end line, then either drops an
     * optional section or finalizes it. Finalizing registers its group, rebalances columns,
     * flushes footnotes, queues the break after and computes size and overlay extent. It always
     * ends by handing the height counter, column insets and reformat data back to the state.
     */
    @Override
    void finishReformat(FormattedState state, ReformatData reformatData)
    {
        state.setFirstSectionFormatted(true);
        initHeightCounter(state, reformatData);

        DocumentSectionReformatData data = (DocumentSectionReformatData) reformatData;
        HeightCounter hc = data.getHeightCounter();
        DocumentSection documentSection = (DocumentSection) mSection;
        boolean manualColumnBreak = documentSection.isManualColumnBreak();
        createEndnoteView(getChildCount(), data, state);
        formatBoxAfter(hc);

        // A non-editable optional section is dropped when it produced a page break or a section of
        // its optional group was already produced; its views get height 0 and the counter saved
        // before it is restored.
        if (documentSection.isOptional() && !documentSection.isOptionalEditable() &&
                (state.sectionHeightCounter().isSectionProducedPageBreak() ||
                        isOptionalGroupAlreadyProduced(state)))
        {
            mInvisibleOptionalSection = true;
            adjustInvisibleOptionalSectionHeight();
            state.setSectionHeightCounter(data.getBackupHeightCounter());
        }
        else
        {
            if (documentSection.isOptional() &&
                    !StringUtilities.isEmpty(documentSection.getOptionalGroupId()))
                state.getProducedOptionalSectionGroupIds().add(documentSection.getOptionalGroupId());
            mInvisibleOptionalSection = false;
            int colCount = mSection.getColumnCount();
            // Columns are rebalanced only when no manual column break happened after the first
            // column, no rebalancing pass is running and the section has no manual column breaks.
            if (colCount > 1)
            {
                if (!data.getRebalancingData().isManualColumnBreakNotInFirstColumn()
                        && !data.isRebalancingColumns()
                        && !manualColumnBreak)
                {
                    data.setRebalancingColumns(true);
                    // The first target height is the page's summed height weighted by the first
                    // column's share of the inner widths. Example: a sum of 3000 with column
                    // widths of 4000 out of 8000 gives 1500.
                    int rebalancingRequiredHeight = (int) (hc.pageSumHeight() * ((double) mSection.getInnerColumnWidth(0) / mSection.getInnerColumnWidthsSum()));
                    RebalancingData rebalancingData = rebalanceColumns(state, reformatData, data, hc, rebalancingRequiredHeight);
                    int prevRebalancingRequiredHeight = rebalancingRequiredHeight;
                    // The passes repeat while the last column is taller than the tallest automatic
                    // column, a positive correction exists and at least one automatic column
                    // height was recorded.
                    while (rebalancingData.getMaxAutomaticColumnHeight() < rebalancingData.getLastColumnHeight()
                            && rebalancingData.getCorrection() > 0
                            && rebalancingData.getMaxAutomaticColumnHeight() > -1)
                    {
                        // The target grows to minimum plus correction when that is larger,
                        // otherwise by the correction alone. Example: previous 1500, minimum 1400
                        // and correction 200 give 1600; minimum 1200 gives 1700.
                        int newRebalancingRequiredHeight = rebalancingData.getMinAutomaticColumnHeight() + rebalancingData.getCorrection();
                        if (prevRebalancingRequiredHeight != newRebalancingRequiredHeight && prevRebalancingRequiredHeight < newRebalancingRequiredHeight)
                            rebalancingRequiredHeight = newRebalancingRequiredHeight;
                        else
                            rebalancingRequiredHeight = prevRebalancingRequiredHeight + rebalancingData.getCorrection();
                        // No target may exceed the section's required page height; the last pass
                        // stays in place.
                        if (rebalancingRequiredHeight > hc.getSectionRequiredPageHeight())
                        {
                            break;
                        }
                        else
                        {
                            prevRebalancingRequiredHeight = rebalancingRequiredHeight;
                            rebalancingData = rebalanceColumns(state, reformatData, data, hc, rebalancingRequiredHeight);
                        }
                    }
                    data.setRebalancingColumns(false);
                }
                // Footnotes left after the last column are placed at the end and their height is
                // no longer counted.
                createFootnoteView(getChildCount(), data, state);
                hc.setFootnotesHeight(0);
            }
            // The break after is left pending at the last offset of the section for whatever
            // follows.
            state.appendPendingBreakAfter(documentSection.getBreakAfter(),
                    !documentSection.isPropertySetFromModel(DocumentSectionProperty.BREAK_AFTER),
                    mSection.getEndOffset() - 1);
            // An attachment section without its own break after always ends with a page break.
            if (documentSection.isAttachmentURLSet() && !documentSection.isBreakAfterSet())
            {
                //attachment section must end in new page
                state.appendPendingBreakAfter(BreakType.PAGE_BREAK, false, documentSection.getEndOffset());
            }
            // Only the last child of the document view in a non-incremental run is treated as the
            // last section, which lets its height reach the end of the page.
            boolean lastSection = !state.isIncrementalFormatter()
                    && mParent.getNextSibling(this) == null && mParent instanceof DocumentView;
            updateSectionHeight(state, data, lastSection);

            int outerWidth = mSection.getOuterWidth();
            mWidth = Math.max(mWidth, outerWidth);

            // The overlay rectangle is widened to include this view's own box. Example: top 100,
            // height 500 and overlay top 50, height 300 give overlay top 50 and height 550.
            if (mOverlayedTop != Integer.MAX_VALUE)
            {
                int b = Math.max(mTop + mHeight, mOverlayedTop + mOverlayedHeight);
                mOverlayedTop = Math.min(mTop, mOverlayedTop);
                mOverlayedHeight = b - mOverlayedTop;
            }

            if (mOverlayedLeft != Integer.MAX_VALUE)
            {
                int r = Math.max(mLeft + mWidth, mOverlayedLeft + mOverlayedWidth);
                mOverlayedLeft = Math.min(mLeft, mOverlayedLeft);
                mOverlayedWidth = r - mOverlayedLeft;
            }
        }
        data.setHeightCounter(state.sectionHeightCounter());
        state.setColumnInsetState(data.getColumnIndents());
        state.setCurrentColumn(0);
        state.setLastSectionReformatData(reformatData);
    }

    /**
     * Zeroes the height of this view and its direct formatted children so the dropped section
     * takes no room.
     */
    private void adjustInvisibleOptionalSectionHeight()
    {
        setHeight(0);
        for (View child : getChildren())
        {
            if (child instanceof FormattedView)
            {
             ((FormattedView) child).setHeight(0);
            }
        }
    }

    /**
     * A section without a group id never counts as already produced.
     */
    private boolean isOptionalGroupAlreadyProduced(FormattedState state)
    {
        DocumentSection documentSection = (DocumentSection)mSection;
        if (!StringUtilities.isEmpty(documentSection.getOptionalGroupId()))
            return state.getProducedOptionalSectionGroupIds().contains(documentSection.getOptionalGroupId());
        return false;
    }

    /**
     * Closes a page numbering range when a stored restart exists or at the end of a section or
     * document. It writes the page count field, adds a page field and resolves delayed variables
     * (only the page count variable unless forced), then applies the stored restart. It returns
     * true only when a restart was applied.
     */
    private boolean finishPageNumberingSection(FormattedState state, DocumentSectionReformatData reformatData, int pageNum,
            int documentOffset, boolean lastSectionPage, boolean lastDocumentPage)
    {
        if (mSection instanceof DocumentSection)
        {
            Integer pageNumberStart = reformatData != null ? reformatData.getPageNumberStart() : null;

            if (pageNumberStart != null || lastSectionPage)
            {
                Document document = (Document) getDocumentView().getElement();
                // On an empty page the current page already belongs to the next range, so the
                // count is one less. Example: page number 7 on an empty page writes 6.
                boolean onEmptyPage = state.sectionHeightCounter().isEmptyPage() && !lastDocumentPage;
                document.getCommandFactory().createPageCountSystemField(documentOffset,
                        String.valueOf(onEmptyPage ? pageNum - 1 : pageNum));
                getDocumentView().addPageField(documentOffset, pageNum, true);
                getDocumentView().resolveDelayedVariables(documentOffset, state.isForcedResolveDelayedVariables() ? null
                        : "*MT-PAGECOUNT");
                state.setForcedResolveDelayedVariables(false);

                if (pageNumberStart != null)
                {
                    state.setPageNum(pageNumberStart);
                    // A restart at 1 makes the next page the first; any other start value
                    // continues as a middle page.
                    state.setPagePosition(pageNumberStart.intValue() == 1 ? PageNumberProvider.PagePosition.FIRST
                            : PageNumberProvider.PagePosition.MIDDLE);
                    if (reformatData != null)
                        reformatData.setPageNumberStart(null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs one rebalancing pass with target column height rebalancingRequiredHeight. It removes
     * views created by earlier splits, clears footnotes, restores the footnote number, resets
     * spacing flags and restarts the last page of the counter. It then reruns the loop from the
     * recorded element and view indices, filling a new RebalancingData.
     */
    private RebalancingData rebalanceColumns(FormattedState state, ReformatData reformatData, DocumentSectionReformatData data, HeightCounter hc, int rebalancingRequiredHeight)
    {
        RebalancingData rebalancingData;
        rebalancingData = new RebalancingData();
        data.setRebalancingData(rebalancingData);
        Iterator removeOnRebalancingIt = data.getRemoveOnRebalancing().iterator();
        while (removeOnRebalancingIt.hasNext())
        {
            Object view = removeOnRebalancingIt.next();
            if (view instanceof NoteContainer)
                ((NoteContainer) view).releaseNoteViews(state);
        }
        removeAllChildren(data.getRemoveOnRebalancing());
        state.clearFootnoteView();
        // A first note number of -1 means none was recorded after the last page break.
        if(state.getFirstNoteNumberAfterPageBreak() != -1)
        {
            getDocument().getNoteManager().setAutoFootnoteNumber(state.getFirstNoteNumberAfterPageBreak());
            state.setFirstNoteNumberAfterPageBreak(-1);
        }
        state.setIgnoreParagraphSpaceBefore(state.isIgnoreSpaceBefore());
        state.setAddFirstColumnSpaceBefore(false);
        state.setFirstColumnSpaceBefore(-1);
        hc.restartLastPage(rebalancingRequiredHeight);
        reformat(state, data.getRebalancingElementIndex(),
                mSection.getChildCount(), data.getRebalancingViewIndex(),
                reformatData);
        if (mSection.getColumnCount() > 1)
        {
            int lastColumnHeight = hc.columnHeight();
            // When the pass ends before the last column, the last column height is 0, which ends
            // the loop in finishReformat.
            if (state.getCurrentColumn() < mSection.getColumnCount() - 1)
                lastColumnHeight = 0;
            rebalancingData.setLastColumnHeight(lastColumnHeight);
        }
        return rebalancingData;
    }

    /**
     * Takes the section height from the counter. The last section also runs to the end of its
     * page, or adds a full page height when page breaks are not laid out; a text frame is then
     * aligned.
     */
    void updateSectionHeight(FormattedState state, ReformatData reformatData, boolean lastSection)
    {
        initHeightCounter(state, reformatData);
        DocumentSectionReformatData data = (DocumentSectionReformatData) reformatData;
        HeightCounter hc = data.getHeightCounter();
        mHeight = hc.requiredHeight(lastSection);
        if (lastSection)
        {
            if (getDocumentView().getViewFactory().isFormatPagebreaks())
                mHeight += hc.remainingOnPage(lastSection);
            else
                mHeight += getPageHeight();
            mLastPageTopInset = 0;
        }
        if (isOverlayed() && getChildCount() > 0)
            updateTextFrameVAlign();
    }

    /**
     * Positions the queued images at a visible, non-overlayed pagebreakable view with height,
     * using its left and its top plus its space-before correction.
     */
    private void updateImagePositions(FormattedState state, HeightCounter hc, List imageBuffer, FormattedView fv)
    {
        if (fv instanceof PagebreakableView && !fv.isOverlayed() && fv.getHeight() > 0)
        {
            int correction = fv.getSpaceBeforeCorrection();
            updateImagePositions(state, hc, imageBuffer, fv.mLeft, fv.mTop + correction);
        }
    }

    /**
     * Every queued view gets the same position, and the queue is emptied afterwards.
     */
    private void updateImagePositions(FormattedState state, HeightCounter hc, List imageBuffer, int left, int top)
    {
        for (Iterator it = imageBuffer.iterator(); it.hasNext(); )
        {
            FormattedView v = (FormattedView) it.next();
            v.setPosition(state, left, top, hc.getAbsCurrentPageTop());
        }
        imageBuffer.clear();
    }


    /**
     * Builds and formats a header, footer or watermark instance as a child at viewIndex, laid out
     * in the first column; it returns 1 when a view was added and 0 otherwise. Calls made while
     * already inside a header or footer do nothing, and the finally block restores the header
     * flag, column insets, column index and loading state.
     */
    private int formatHeaderInstance(DocumentSection instance, int viewIndex,
                                     DocumentSectionReformatData data, FormattedState state, PageBreakListener.HeaderType headerType, boolean finishedPageNumber)
    {
        int viewsCreated = 0;
        if (instance != null && !state.isInsideHeaderFooter())
        {
            state.setInsideHeaderFooter(true);
            getDocument().setLoadingHeaderInstance(instance);
            int previousColumnIdx = data.getColumnIdx();
            try
            {
                DocumentView documentView = getDocumentView();
                ViewFactory factory = documentView.getViewFactory();
                FormattedView fv = factory.modelToView(this, instance);

                if (fv instanceof HeaderInstanceView)
                    ((HeaderInstanceView) fv).setPageNumberStartBegining(finishedPageNumber);

                addChild(viewIndex, fv);
                viewsCreated++;
                data.setColumnIdx(0); // the header/footer is always created in the first column
                HeightCounter hc = data.getHeightCounter();
                // With a footer height set, the column is filled to the section's required page
                // height first so the footer starts at the page bottom. Example: 15000 required
                // and a column at 12000 add 3000.
                if (headerType == PageBreakListener.HeaderType.FOOTER)
                {
                    int footerHeight = hc.getFooterHeight();
                    if (footerHeight != 0 && hc.columnHeight() < hc.getSectionRequiredPageHeight())
                        hc.add(hc.getSectionRequiredPageHeight() - hc.columnHeight(), false);
                }


                reformat(state, -1, 0, viewIndex, data);
                // A header shorter than the section's required header height is padded to it,
                // counted as header height.
                if (headerType == PageBreakListener.HeaderType.HEADER)
                {
                    if (mSection instanceof DocumentSection)
                    {
                        int realHeaderHeight = hc.getLastHeaderHeight();
                        Integer requiredHeaderHeight = ((DocumentSection) mSection).getHeaderHeight();
                        if (requiredHeaderHeight != null && realHeaderHeight < requiredHeaderHeight)
                            hc.add(requiredHeaderHeight - realHeaderHeight, true);
                    }
                }
            }
            finally
            {
                state.setInsideHeaderFooter(false);
                state.setColumnInsetState(data.getColumnIndents());
                setCurrentColumn(previousColumnIdx, state, data);
                getDocument().endLoadHeaderInstance(false);
            }
        }
        return viewsCreated;
    }

    /**
     * For a frame anchored on the baseline, moves the frame up by the part of its first line above
     * the descent, taken from the first paragraph with height. The default line spacing is used
     * when no line has height. Example: a first line height changing from 0 to 200 moves mTop up
     * by 200.
     */
    private void updateTextFramePosition(FormattedState state)
    {
        if (isFrameOnBaseline())
        {
            ParagraphView pv = null;
            for (int i = 0; i < getChildCount(); i++)
            {
                View v = getChild(i);
                if (v instanceof ParagraphView && v.getHeight() > 0)
                {
                    pv = (ParagraphView) v;
                    break;
                }
            }
            if (pv == null)
                return;
            // shift the frame by the height of the first line above its descent
            if (pv.getHeight() > 0)
            {
                int height = Constants.DEFAULT_LINE_SPACING_TWIPS;
                int cnt = pv.getChildCount();
                for (int i = 0; i < cnt; i++)
                {
                    View vv = pv.getChild(i);
                    if (vv != null)
                    {
                        int h = vv.getHeight();
                        if (h > 0)
                        {
                            height = h;
                            if (vv instanceof LineView)
                            {
                                LineView lv = (LineView) vv;
                                height = lv.getHeight() - lv.getDescent();
                            }
                            break;
                        }
                    }
                }
                if (mFirstLineHeight != height)
                {
                    state.addRenderRegion(getAbsLeft(), getAbsTop(), getWidth(), getHeight());
                    mTop += mFirstLineHeight - height;
                    mFirstLineHeight = height;
                }
            }
        }
    }

    /**
     * Gives a frame with a designed height its vertical alignment and that height. Example:
     * designed 2000 with content 1200 shifts by 400 when centered and 800 at the bottom.
     */
    private void updateTextFrameVAlign()
    {
        Integer designedHeight = ((DocumentSection) mSection).getTextFrameHeight();
        if (designedHeight != null && designedHeight.intValue() > 0)
        {
            VerticalAlignment al = ((DocumentSection) mSection).getTextFrameVerticalAlignment();
            if (al != null)
            {
                switch (al)
                {
                    default:
                        break;
                    case CENTER:
                        mAlignShift = (designedHeight.intValue() - getHeight()) / 2;
                        break;
                    case BOTTOM:
                        mAlignShift = designedHeight.intValue() - getHeight();
                        break;
                }
            }
            // Content taller than the frame with ERROR or TRUNCATE overflow has its children
            // checked against the visible band; centered 2600 in 2000 gives a shift of -300 and a
            // band from 300 to 2300.
            if (designedHeight.intValue() < getHeight() && (OverflowType.ERROR.equals(((DocumentSection) mSection).getVerticalOverflow())
                    || OverflowType.TRUNCATE.equals(((DocumentSection) mSection).getVerticalOverflow())))
            {
                for (int childIdx = 0; childIdx < getChildCount(); childIdx++)
                {
                    FormattedView child = (FormattedView) getChild(childIdx);
                    child.checkTruncated(Math.abs(mAlignShift), Math.abs(mAlignShift) + designedHeight.intValue(), al);
                }
                if (OverflowType.ERROR.equals(((DocumentSection) mSection).getVerticalOverflow()))
                {
                    MTextFormatException ex = new MTextFormatException(MTextFormattingErrorType.TEXT_FRAME_VERTICAL_OVERFLOW_ERROR,
                            "Text frame height exceeded defined size", getDocumentView().getViewFactory().getResourceString(
                            "ViewStringsTEXT_FRAME_VERTICAL_OVERFLOW_ERROR"));
                    getDocument().addError(ex, false);
                }
            }

            mTop += mAlignShift;
            mHeight = designedHeight.intValue();
        }
    }

    /**
     * Adds the section's page insets to this view and to every formatted view back to the previous
     * page break view. When it reaches the first child it continues into the previous section
     * view, copying the insets to it. Nothing changes when both insets are null.
     */
    void addPageInsets(int viewIndex)
    {
        Integer pageLeftInset = ((DocumentSection) mSection).getPageLeftInset();
        Integer pageTopInset = ((DocumentSection) mSection).getPageTopInset();
        mLeftPageInset = pageLeftInset == null ? 0 : pageLeftInset;
        mTopPageInset = pageTopInset == null ? 0 : pageTopInset;
        DocumentSectionView documentSectionView = this;
        if (pageLeftInset != null || pageTopInset != null)
        {
            mWidth+= mLeftPageInset;
            mHeight += mTopPageInset;
            while (viewIndex > 0)
            {
                View view = documentSectionView.getChild(viewIndex - 1);
                if (view instanceof PageBreakView)
                    break;
                if (view instanceof FormattedView)
                {
                    FormattedView fv = (FormattedView) view;
                    if (pageLeftInset != null)
                        fv.addPageLeftInset(pageLeftInset);
                    if (pageTopInset != null)
                        fv.addPageTopInset(pageTopInset);
                }
                viewIndex--;
                if (viewIndex == 0)
                {
                    int currentSectionViewIndex = documentSectionView.mParent.getChildIndex(documentSectionView);
                    if (currentSectionViewIndex > 0)
                    {
                        View previousView = documentSectionView.mParent.getChild(currentSectionViewIndex - 1);
                        if (previousView instanceof DocumentSectionView)
                        {
                            documentSectionView = (DocumentSectionView) previousView;
                            documentSectionView.mLeftPageInset = mLeftPageInset;
                            documentSectionView.mWidth += mLeftPageInset;
                            documentSectionView.mTopPageInset = mTopPageInset;
                            documentSectionView.mHeight += mTopPageInset;
                            viewIndex = documentSectionView.getChildCount();
                        }
                        else
                            break;
                    }
                    else
                        break;
                }
            }
        }
    }

    public int getLeftPageInset()
    {
        return mLeftPageInset;
    }

    /**
     * Creates a page break at viewIndex, returning how many views it inserted. In order, it fills
     * footers, notes and an empty back page for the old page, numbers the new page and adds the
     * break view. It then adds the watermark, header, page insets and spacing for the new page and
     * reinserts moved relative images.
     */
    private int newPageBreak(int viewIndex, int documentPos, DocumentSectionReformatData data, FormattedState state,
                             boolean restartColumns, boolean automaticBreak, boolean manualBreak, Point nextPageSizeOverride)
    {
        DocumentSection section = (DocumentSection) getSection();
        DocumentView documentView = getDocumentView();
        // An open command box in the paragraph before the break is closed on the old page.
        if (viewIndex > 0)
        {
            View lastView = getChild(viewIndex - 1);
            if (lastView instanceof ParagraphView)
            {
                ParagraphView par = (ParagraphView)lastView;
                par.closeBox(data.getHeightCounter());
            }
        }

        int result = 0;
        // Footnotes of the current column are placed here only after the first column; in the
        // first column createFooterView places them.
        if (data.getColumnIdx() > 0)
        {
            result = createFootnoteView(viewIndex, data, state);
            viewIndex += result;
        }
        updatePageHeight(data);
        int relativeImagesCount = mRelativelyPositionedImages.size();
        // On a non-automatic break the queued relative images move to the new page, and the break
        // position becomes the start of the first of them.
        if (!automaticBreak && relativeImagesCount != 0)
        {
            removeRelativeImageViews(mRelativelyPositionedImages);
            viewIndex -= relativeImagesCount;
            documentPos = mRelativelyPositionedImages.get(0).getDocumentStartOffset();
        }

        DocumentSectionView prevSectionView = state.getPrevSectionView();

        // When a previous section view ended on this page, footers and page fields use the last
        // offset of that section.
        int sectionPosition = prevSectionView == null ? documentPos : prevSectionView.getSection().getEndOffset() - 1;
        if (prevSectionView != null)
            prevSectionView.addPageInsets(prevSectionView.getChildCount());

        state.getColumnInsetState().resetCaches();

        int addedFooters = createFooterView(viewIndex, sectionPosition, documentPos, data, state, prevSectionView, false);
        result += addedFooters;
        viewIndex += addedFooters;


        int addedEmpty = createEmptyBackPageContent(state, data, documentPos, viewIndex, sectionPosition, prevSectionView, false);
        result += addedEmpty;
        viewIndex += addedEmpty;

        int pageNum = state.getPageNum();
        PageNumberProvider.PagePosition pagePos = state.getPagePosition();

        // The page number is not advanced when a restart was just applied. It advances twice when
        // the new page would be on the same duplex side and no empty back page was inserted.
        if (!data.isPageNumberStartReset())
        {
            state.incPageNum();
            if (isNextPageSamePageSide(state, section) && addedEmpty == 0)
                state.incPageNum();
        }

        state.setPageStartSection(section);
        boolean finishedPageNumber = finishPageNumberingSection(state, data, pageNum, documentPos, false, addedEmpty != 0);
        Integer footnoteNumberStart = data.getFootnoteNumberStart();
        if (footnoteNumberStart != null)
        {
            getDocument().getNoteManager().setAutoFootnoteNumber(footnoteNumberStart);
            state.setLastAddedAutoIncreamentNumber(footnoteNumberStart);
            data.setFootnoteNumberStart(null);
        }
        documentView.addPageField(documentPos, state.getPageNum(), true);
        documentView.addPageField(documentPos, state.getPageNum(), false);

        state.getColumnInsetState().resetCaches();
        HeightCounter hc = data.getHeightCounter();
        // Remembered before breakPage so the end of this method can tell whether this was the
        // section's first page break.
        boolean firstSectionPageBreak = !hc.isSectionProducedPageBreak();
        // A size override from an attachment image applies to the section's physical page size
        // only while the break view is built; the finally block sets both back to -1.
        if(nextPageSizeOverride != null)
        {
            section.setCurrentPhysicalPageHeightOverride((int)nextPageSizeOverride.getY());
            section.setCurrentPhysicalPageWidthOverride((int)nextPageSizeOverride.getX());
        }

        state.setNextPageSizeOverride(nextPageSizeOverride);
        try
        {
            PageBreakView pageBreak = createPageBreakView(documentPos, hc, manualBreak, pagePos, pageNum, state.getPageNum(), nextPageSizeOverride, false);
            addChild(viewIndex, pageBreak);
            state.addRenderRegion(pageBreak.getAbsLeft(), pageBreak.getAbsTop(), pageBreak.getWidth(), pageBreak.getHeight());
            result++;
            state.setTopLineDistance(null);
            state.setPageContainsText(false);
            if (!finishedPageNumber)
                state.setPagePosition(PageNumberProvider.PagePosition.MIDDLE);

            int topInset = ((DocumentSection) mSection).getTopInset();
            // The counter starts a new page below the break view with the section's top inset,
            // page heights and footer height.
            hc.breakPage(topInset, pageBreak.getHeight(), getPageHeight(), getPhysicalPageHeight(), ((DocumentSection) mSection).getFooterHeight());
            data.getRemoveOnRebalancing().clear();
            if (restartColumns)
                setCurrentColumn(0, state, data);
            documentView.firePageBreakViewAdded(pageBreak, viewIndex);
            viewIndex++;
            hc.setPageHasText(false);
            hc.setOnlyTableHeaderRowOnPage(true);
            int added = 0;
            PageBreakResult afterPageBreakResult = documentView.fireAfterPageBreak(state.getPageNum(), documentPos,
                    getSection().getStartOffset(), true, nextPageSizeOverride, PageBreakListener.HeaderType.HEADER, PageBreakListener.HeaderType.WATERMARK);
            if (afterPageBreakResult != null)
            {
                state.setFormatInitialWatermarkOccurrence(false);
                added = formatHeaderInstance(afterPageBreakResult.getWatermarkInstance(), viewIndex, data, state, PageBreakListener.HeaderType.WATERMARK, false);
                // A header is formatted unless the state ignores headers after EOJ or the new page
                // number is IGNORE_HEADER_PAGENUM without a header from the layout.
                if (!state.isIgnoreHeaderAfterEOJ() && (state.getPageNum() != IGNORE_HEADER_PAGENUM || isHeaderFromLayout()))
                    added += formatHeaderInstance(afterPageBreakResult.getPageHeaderInstance(), viewIndex + added, data, state, PageBreakListener.HeaderType.HEADER, finishedPageNumber);
            }
            result += added;
            viewIndex += added;
            hc.updatePageHeight(state.getLogicalPageHeight());
            hc.setPageHasText(false);
            // Page insets go back from the break view itself, skipping the views just added for
            // the new page.
            addPageInsets(viewIndex - (1 + added));
            // Space before is ignored at the new page top for single-column sections; with more
            // columns it is ignored only when viewIndex ends at 1.
            boolean ignoreSpaceBefore = mSection.getColumnCount() == 1 || viewIndex != 1;
            state.setIgnoreSpaceBefore(ignoreSpaceBefore);
            state.setIgnoreParagraphSpaceBefore(ignoreSpaceBefore);
            state.setFirstColumnSpaceBefore(-1);
            state.setAddFirstColumnSpaceBefore(false);
            if (!automaticBreak && relativeImagesCount != 0)
            {
                state.setColumnInsetState(data.getColumnIndents());
                addRelativeImageViews(viewIndex, mRelativelyPositionedImages, state);
                viewIndex += relativeImagesCount;
            }
            data.getRebalancingData().setManualColumnBreakNotInFirstColumn(false);
            mLastPageTopInset = hc.current() - pageBreak.getRelBottom();
            if(afterPageBreakResult != null && afterPageBreakResult.getPageHeaderInstance() != null)
                mLastPageTopInset += hc.getTopInset();
            // On a section's first automatic break, the previous section's last page inset is
            // taken from the distance between its bottom and the break, plus the used part of the
            // break view.
            if(automaticBreak && firstSectionPageBreak)
            {
                if (prevSectionView == null)
                    prevSectionView = (DocumentSectionView) mParent.getPrevSameClassSibling(this);
                if (prevSectionView != null)
                    prevSectionView.mLastPageTopInset = prevSectionView.getAbsBottom() - pageBreak.getAbsBottom() +
                            (pageBreak.getHeight() - pageBreak.getRemainingHeight());
            }
        }
        finally
        {
            section.setCurrentPhysicalPageHeightOverride(-1);
            section.setCurrentPhysicalPageWidthOverride(-1);
            state.setPreviousSectionView(null);
        }

        // without a section watermark the initial watermark
        // occurrence has to be checked again after the page break
        if (((DocumentSection) getSection()).getWatermark() == null)
            state.setFormatInitialWatermarkOccurrence(true);

        state.setCurrentPaperWidth(mSection.getOuterWidth());
        if (data.getRebalancingData() != null)
            data.getRebalancingData().clear();
        state.setFirstNoteNumberAfterPageBreak(-1);
        return result;
    }

    /**
     * Uses the previous section's settings when one is given; true when the page side processor
     * expects an empty back page and the section has an empty back page layout or is semi duplex.
     */
    boolean isNextPageEmptyBackPage(FormattedState state, DocumentSectionReformatData data, int documentPos, int viewIndex, int sectionPosition, DocumentSectionView prevSectionView, boolean isFinishLastPage)
    {
        DocumentSection section = (DocumentSection) mSection;
        if (prevSectionView != null)
        {
            documentPos = sectionPosition;
            section = (DocumentSection) prevSectionView.getSection();
        }
        if (state.getPageSideProcessor().isNextPageEmptyBackPage(isFinishLastPage) &&
                (section.getEmptyBackPageLayout() != null ||
                        DuplexMode.isSemiDuplex(section.getDuplexMode()))
                )
            return true;
        return false;
    }

    /**
     * Inserts a blank back page when one is due: a break view, then its header, watermark and
     * footer, returning the count of views added. The finally block advances the page side
     * processor and clears the empty back page flag, even when no page was inserted.
     */
    private int createEmptyBackPageContent(FormattedState state, DocumentSectionReformatData data, int documentPos, int viewIndex, int sectionPosition, DocumentSectionView prevSectionView, boolean isFinishLastPage)
    {
        int nextPageStartSectionPosition = documentPos;
        DocumentSection section = (DocumentSection) mSection;
        Point nextPageSizeOverride = state.getNextPageSizeOverride();
        if (prevSectionView != null)
        {
            documentPos = sectionPosition;
            section = (DocumentSection) prevSectionView.getSection();
            // After a previous section, the blank page uses that section's physical page size.
            nextPageSizeOverride = new Point(section.getPhysicalPageWidth(), section.getPhysicalPageHeight());
        }
        state.setCurrentPageEmptyBackPage(true);
        try
        {
            if (isNextPageEmptyBackPage(state, data, documentPos, viewIndex, nextPageStartSectionPosition, prevSectionView, isFinishLastPage))
            {
                // At the end of the document the page break event for the blank page has not been
                // fired yet, so it is fired here.
                if (isFinishLastPage) // prev page break not fired, fire now
                    getDocumentView().fireBeforePageBreak(state.getPageNum() + 1, sectionPosition, nextPageStartSectionPosition, false, true, true);
                if (data.getPageNumberStart() != null && !PageNumberProvider.PagePosition.FIRST.equals(state.getPagePosition()))
                    state.setPagePosition(PageNumberProvider.PagePosition.LAST);

                state.incPageNum();
                getDocumentView().addPageField(documentPos, state.getPageNum(), true, true);
                getDocumentView().addPageField(documentPos, state.getPageNum(), true, false);

                int addedViews = 0;

                PageBreakView pageBreak = createPageBreakView(documentPos, data.getHeightCounter(), false, state.getPagePosition(), state.getPageNum(), state.getPageNum(), nextPageSizeOverride, true);
                int topInset = section.getTopInset();
                data.getHeightCounter().breakPage(topInset, pageBreak.getHeight(), section.getPageHeight(), section.getPhysicalPageHeight(), section.getFooterHeight());
                addChild(viewIndex, pageBreak);
                addedViews++;
                PageBreakResult afterPageBreakResult = getDocumentView().fireAfterPageBreak(state.getPageNum(), documentPos, section.getStartOffset(), true, null, PageBreakListener.HeaderType.HEADER, PageBreakListener.HeaderType.WATERMARK);
                if (afterPageBreakResult != null)
                {
                    PageHeaderInstance pageHeaderInstance = afterPageBreakResult.getPageHeaderInstance();
                    if (pageHeaderInstance != null)
                    {
                        pageHeaderInstance.setEmptyBackPage(true);
                        formatHeaderInstance(pageHeaderInstance, viewIndex + addedViews, data, state, PageBreakListener.HeaderType.HEADER, false);
                        addedViews++;
                    }
                    if (afterPageBreakResult.getWatermarkInstance() != null)
                    {
                        state.setFormatInitialWatermarkOccurrence(false);
                        formatHeaderInstance(afterPageBreakResult.getWatermarkInstance(), viewIndex + addedViews, data, state, PageBreakListener.HeaderType.WATERMARK, false);
                        addedViews++;
                    }
                }
                int footerAdded = createFooterView(viewIndex + addedViews, sectionPosition, nextPageStartSectionPosition, data, state, prevSectionView, isFinishLastPage);
                addedViews += footerAdded;
                return addedViews;
            }
            return 0;
        }
        finally
        {
            state.getPageSideProcessor().processNextPage();
            state.setCurrentPageEmptyBackPage(false);
        }
    }

    /**
     * Works out the side of the next page in duplex output and stores the output control in the
     * state. It returns true when the next page falls on the same side as the previous one. A
     * missing previous side counts as front. The side alternates for the page start section or
     * when no side or NEXT is set, so only an explicit side can match. Example: previous FRONT and
     * an explicit FRONT give true.
     */
    private boolean isNextPageSamePageSide(FormattedState state, DocumentSection section)
    {
        OutputControl prevPageOutputControl = state.getCurrentPageOutputControl();
        OutputControl outputControl = new OutputControl(section.getOutputControl());
        if (DuplexMode.isDuplex(prevPageOutputControl.getDuplexMode()) &&
                DuplexMode.isDuplex(outputControl.getDuplexMode()))
        {
            PageSide prevPageSide = prevPageOutputControl.getPageSide();
            prevPageSide = prevPageSide == null ? PageSide.FRONT : prevPageSide;
            PageSide currentPageSide = outputControl.getPageSide();
            if (section == state.getPageStartSection() || currentPageSide == null || PageSide.NEXT.equals(currentPageSide))
                currentPageSide = PageSide.FRONT.equals(prevPageSide) ? PageSide.BACK : PageSide.FRONT;
            outputControl.setPageSide(currentPageSide);
            state.setCurrentPageOutputControl(outputControl);
            return prevPageSide.equals(currentPageSide);
        }
        state.setCurrentPageOutputControl(outputControl);
        return false;
    }

    /**
     * Places the collected endnotes at viewIndex when the section produces endnotes. Each note is
     * parented to this view, marked for removal on rebalancing and formatted. The result counts
     * each note plus any views inserted while formatting it; afterwards the endnote view is
     * cleared and end note numbering restarts.
     */
    private int createEndnoteView(int viewIndex, DocumentSectionReformatData data, FormattedState state)
    {
        int result = 0;
        if (Boolean.TRUE.equals(((DocumentSection) mSection).getProduceEndnotes()) && state.isEndnotesCreated() &&  !state.isInsideHeaderFooter())
        {
            FootnoteView noteView = state.getEndnoteView();
            Iterator iterator = noteView.getNotes().iterator();
            while (iterator.hasNext())
            {
                NoteInstanceView niv = (NoteInstanceView) iterator.next();
                addChild(viewIndex + result, niv);
                niv.setParent(this);
                data.getRemoveOnRebalancing().add(niv);
                niv.setColumn(state.getCurrentColumn());
                int childCount = getChildCount();
                reformat(state, -1, 0, viewIndex + result, data);
                result += 1 + (getChildCount() - childCount);

            }
            state.clearEndnoteView();
            getDocument().getNoteManager().resetNoteNumber(NoteType.END_NOTE);
            return result;
        }
        return result;
    }

    /**
     * Places the collected footnotes at viewIndex, formatted in the current column. The
     * header/footer flag is set while they are formatted, so formatting them does not place
     * footnotes again, and it is restored in the finally block.
     */
    private int createFootnoteView(int viewIndex, DocumentSectionReformatData data, FormattedState state)
    {
        int result = 0;
        if (state.hasNotes() && !state.isInsideHeaderFooter())
        {
            FootnoteView footnoteView = state.getFootnoteView();
            try
            {
                state.setInsideHeaderFooter(true);
                Iterator iterator = footnoteView.getNotes().iterator();
                while (iterator.hasNext())
                {
                    NoteInstanceView niv = (NoteInstanceView) iterator.next();
                    addChild(viewIndex + result, niv);
                    niv.setParent(this);
                    data.getRemoveOnRebalancing().add(niv);
                    niv.setColumn(state.getCurrentColumn());
                    reformat(state, -1, 0, viewIndex + result, data);
                    result++;
                    // The next automatic footnote number continues after the highest automatic
                    // number placed. Example: notes 3 and 4 make the next number 5.
                    if (niv.getInstance().getDefinition().isAutoNumbering())
                    {
                        int noteNumber = Integer.parseInt(niv.getNoteNumber());
                        if (noteNumber > state.getLastAddedAutoIncreamentNumber())
                            state.setLastAddedAutoIncreamentNumber(noteNumber);
                    }
                }
                mHasUnsortedChildren = true;
                state.clearFootnoteView();
                getDocument().getNoteManager().setAutoFootnoteNumber(state.getLastAddedAutoIncreamentNumber() + 1);
            }
            finally
            {
                state.setInsideHeaderFooter(false);
            }
        }
        return result;
    }

    /**
     * Fills the rest of the page and places the footer for the page that is ending, returning the
     * views added. Example: 15000 required, a column at 11000 and 1000 of footnotes add 3000.
     * Footnotes are placed only from the first column, using the previous section's column insets
     * when one is given.
     */
    private int createFooterView(int viewIndex, int sectionPosition, int nextPageStartSectionPosition, DocumentSectionReformatData data, FormattedState state, DocumentSectionView prevSectionView, boolean lastPage)
    {
        int result = 0;
        HeightCounter hc = data.getHeightCounter();
        int footerHeight = hc.getFooterHeight();
        if (footerHeight != 0 && hc.columnHeight() + hc.getFootnotesHeight() < hc.getSectionRequiredPageHeight())
            hc.add(hc.getSectionRequiredPageHeight() - hc.columnHeight() - hc.getFootnotesHeight(), false);

        if (data.getColumnIdx() == 0)
        {
            // footnotes of the previous section use the column insets of that section
            ColumnInsetState columnIndents = data.getColumnIndents();
            if (prevSectionView != null)
                data.setColumnIndents(new ColumnInsetState(state, prevSectionView.getSection()));
            result = createFootnoteView(viewIndex, data, state);
            if (prevSectionView != null)
            {
                state.setColumnInsetState(columnIndents);
                data.setColumnIndents(columnIndents);
            }
        }
        viewIndex += result;

        getDocumentView().addPageField(sectionPosition, state.getPageNum() + 1, true);
        // After a previous section, that section's footer-on-last-page setting decides.
        boolean footerOnLastPage = Boolean.TRUE.equals(((DocumentSection) mSection).getFooterOnLastPage()) || state.isCurrentPageEmptyBackPage();

        if (prevSectionView != null)
            footerOnLastPage = Boolean.TRUE.equals(((DocumentSection) prevSectionView.getSection()).getFooterOnLastPage());
        DocumentSection section = prevSectionView == null ? (DocumentSection) getSection() : (DocumentSection) prevSectionView.getSection();
        try
        {
            if (state.getNextPageSizeOverride() != null)
            {
                section.setCurrentPhysicalPageHeightOverride((int) state.getNextPageSizeOverride().getY() );
                section.setCurrentPhysicalPageWidthOverride((int) state.getNextPageSizeOverride().getX());
            }

            // A footer is produced for a page that is not the last and has no stored numbering
            // restart, or whenever the footer belongs on the last page.
            boolean needFooterInstance = !lastPage && data.getPageNumberStart() == null || footerOnLastPage;
            boolean nextPageEmptyBackPage = isNextPageEmptyBackPage(state, data, sectionPosition, viewIndex, nextPageStartSectionPosition, prevSectionView, lastPage) && !state.isCurrentPageEmptyBackPage();
            PageBreakResult pageBreakResult = getDocumentView().fireBeforePageBreak(
                    state.getPageNum() + 1, // peek the next number
                    sectionPosition, nextPageStartSectionPosition, needFooterInstance, !lastPage, nextPageEmptyBackPage, PageBreakListener.HeaderType.FOOTER);
            if (needFooterInstance && pageBreakResult != null && pageBreakResult.getPageFooterInstance() != null)
            {
                PageFooterInstance footerInstance = pageBreakResult.getPageFooterInstance();
                footerInstance.setEmptyBackPage(state.isCurrentPageEmptyBackPage());
                ColumnInsetState columnIndents = data.getColumnIndents();
                if (prevSectionView != null)
                    data.setColumnIndents(new ColumnInsetState(state, prevSectionView.getSection()));
                // Formatting the footer must not change whether headers after EOJ are ignored, so
                // the flag is saved and put back.
                boolean ignoreHeader = state.isIgnoreHeaderAfterEOJ();
                result += formatHeaderInstance(footerInstance, viewIndex, data, state, PageBreakListener.HeaderType.FOOTER, data.getPageNumberStart() != null || lastPage);
                state.setIgnoreHeaderAfterEOJ(ignoreHeader);
                if (prevSectionView != null)
                {
                    state.setColumnInsetState(columnIndents);
                    data.setColumnIndents(columnIndents);
                }
            }
        }
        finally
        {
            section.setCurrentPhysicalPageHeightOverride(-1);
            section.setCurrentPhysicalPageWidthOverride(-1);
        }
        return result;
    }

    /**
     * Before a page break in a multi-column section, the counter is raised to the tallest column
     * of the page.
     */
    private void updatePageHeight(DocumentSectionReformatData data)
    {
        if (mSection.getColumnCount() > 1)
        {
            RebalancingData rebalancingData = data.getRebalancingData();
            HeightCounter hc = data.getHeightCounter();
            if (rebalancingData != null &&
                    rebalancingData.getMaxColumnHeight() > hc.columnHeight())
            {
                hc.add(rebalancingData.getMaxColumnHeight() - hc.columnHeight(), false);
            }
        }
    }

    /**
     * Places the break view at the page bottom across the section's full outer width, recording
     * the room left, page numbers and next page details.
     */
    private PageBreakView createPageBreakView(int documentPos, HeightCounter hc, boolean manual,
                                              PageNumberProvider.PagePosition pagePosition, int pageNum, int nextPageNum, Point nextPageSizeOverride, boolean nextPageEmptyBackPage)
    {
        int top = hc.pageBottom();
        int remaining = hc.remainingOnPage(false);
        PageBreakView pageBreak = new PageBreakView(this, documentPos);
        pageBreak.setLeft(0);
        pageBreak.setTop(top);
        pageBreak.setWidth(mSection.getOuterWidth());
        pageBreak.setRemainingHeight(remaining);
        pageBreak.setManualPageBreak(manual);
        pageBreak.setPagePosition(pagePosition);
        pageBreak.setPageNumber(pageNum);
        pageBreak.setNextPageNumber(nextPageNum);
        pageBreak.setNextPageSizeOverride(nextPageSizeOverride);
        pageBreak.setNextPageEmptyBackPage(nextPageEmptyBackPage);

        return pageBreak;
    }

    /**
     * Applies a page break only where one is laid out. A PAGE_BREAK on a page without text and any
     * break in a nested section add no view; only a size override is applied to the section, the
     * first break view and the counter. A non-editable optional section only breaks the shared
     * counter. Otherwise the break is made, and the indices after it are recorded as the start of
     * a rebalancing pass.
     */
    private int newPageBreak(int viewIndex, int documentPos, DocumentSectionReformatData data, FormattedState state,
                             int rebalancingElementIndex, boolean restartColumns, BreakType pageBreakType, boolean automaticBreak, boolean manualbreak, Point nextPageSizeOverride)
    {
        if ((BreakType.PAGE_BREAK.equals(pageBreakType) && !state.isPageContainsText()) || (mSection.getParent() != null))
        {
            if (nextPageSizeOverride != null)
            {
                DocumentSection section = (DocumentSection) getSection();
                section.setCurrentPhysicalPageHeightOverride((int) nextPageSizeOverride.getY());
                section.setCurrentPhysicalPageWidthOverride((int) nextPageSizeOverride.getX());
                section.setFirstPageSizeOverride(nextPageSizeOverride);
                for(int i = 0; i < getChildCount(); i++)
                {
                    if(getChild(i) instanceof PageBreakView)
                    {
                        ((PageBreakView)getChild(i)).setNextPageSizeOverride(nextPageSizeOverride);
                        break;
                    }
                }
                state.setNextPageSizeOverride(nextPageSizeOverride);
                state.sectionHeightCounter().setPhysicalPageHeight(nextPageSizeOverride.y);
                getDocumentView().fireLandscapeProperyChanged();
                return 0; // landscape property changed
            }
            return 0;
        }
        else
        {
            if (((DocumentSection) mSection).isOptional() && !((DocumentSection) mSection).isOptionalEditable())
            {
                int topInset = ((DocumentSection) mSection).getTopInset();
                state.sectionHeightCounter().breakPage(topInset, 0, getPageHeight(),
                        getPhysicalPageHeight(), ((DocumentSection) mSection).getFooterHeight());
                return 0;
            }
            else
            {
                int viewsAdded = newPageBreak(viewIndex, documentPos, data, state, restartColumns, automaticBreak, manualbreak, nextPageSizeOverride);
                data.setRebalancingViewIndex(viewIndex + viewsAdded);
                data.setRebalancingElementIndex(rebalancingElementIndex);
                return viewsAdded;
            }
        }
    }

    protected int getPageHeight()
    {
        return ((DocumentSection) mSection).getPageHeight();
    }

    protected int getPhysicalPageHeight()
    {
        return ((DocumentSection) mSection).getPhysicalPageHeight();
    }

    @Override
    public boolean isOverlayed()
    {
        return ((DocumentSection) mSection).isTextFrame();
    }

    /**
     * True only for a text frame with a relative horizontal or vertical anchor; such frames are
     * queued with the relative images.
     */
    public boolean isRelative()
    {
        if (isOverlayed())
        {
            Anchor anchor = ((DocumentSection) mSection).getTextFrameAnchor();
            if (!anchor.getHorizontal().isRelative() && !anchor.getVertical().isRelative())
                return false;
            return true;
        }
        return false;
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected, int layer)
    {
        // A dropped optional section is not drawn unless it holds a header instance view.
        if (mInvisibleOptionalSection && !hasHeaderView())
            return;

        int xori = x;
        int yori = y;
        x = x + mLeft;
        y = y + mTop;

        int h = getOverlayedHeight();
        // The clip test uses the overlay extent, at least as wide as the section's outer width.
        int w = Math.max(getOverlayedWidth(), mSection.getOuterWidth());
        if (!clipRect.checkIntersection(getOverlayedLeft() + xori, getOverlayedTop() + yori, w, h))
            return;

        // The box start is drawn one line below the top, and the box end at the bottom of the
        // view.
        CommandBox boxStart = ((DocumentSection) mSection).getBoxStart();
        if (boxStart != null)
        {
            int boxHeight = mSection.getFont().getLineSpacing();
            int innerLeft = mSection.getInnerColumnLeft(0);
            int lineAbsTop = getAbsTop() + boxHeight;
            CommandBoxView.renderBox(device, clipRect, x + innerLeft, y + boxHeight, boxStart,
                    null, lineAbsTop, getRelLeft(), boxHeight, getWidth(), -1, -1);
            CommandBox boxEnd = ((DocumentSection) mSection).getBoxEnd();
            if (boxEnd != null)
            {
                CommandBoxView.renderBox(device, clipRect, x + innerLeft, y + getHeight(), boxEnd,
                        boxStart, getAbsBottom(), getRelLeft(), boxHeight, getWidth(), lineAbsTop, boxHeight);
            }
        }
        super.render(device, clipRect, xori, yori, selected, layer);
    }

    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable, int layer)
    {
        if (mInvisibleOptionalSection && !hasHeaderView())
            return;
        int xori = x;
        int yori = y;
        // Only a text frame draws its border and background, on the text layer only. The alignment
        // shift is taken off the top so the frame box is drawn without it.
        if (layer == Layer.TEXT.getZValue() && isOverlayed())
        {
            BorderFrameHandler frameHandler = new BorderFrameHandler(ParagraphView.createBorderPainter(device));
            try
            {
                DocumentSection documentSection = (DocumentSection)mSection;
                frameHandler.handleFrameBackground(new java.awt.Rectangle(x + mLeft, y + mTop - getAlignShift(),
                        getWidth(), getHeight()), documentSection.getFrameTop(), documentSection.getFrameBottom(),
                        documentSection.getFrameLeft(), documentSection.getFrameRight(), documentSection.getFrameBackgroundColor());
            }
            catch (IFException e)
            {
                //nothing to do.
            }
        }
        super.renderBackground(device, clipRect, xori, yori, selected, selectable, layer);
    }

    private boolean hasHeaderView()
    {
        for (View child : getChildren())
        {
            if (child instanceof HeaderInstanceView)
                return true;
        }
        return false;
    }

    /**
     * Returns the last column index for every position. Example: three columns give 2.
     */
    @Override
    int getColumnAt(int documentPosition)
    {
        return ((DocumentSection) getElement()).getColumnCount() - 1;
    }

    private boolean isFrameOnBaseline()
    {
        Anchor anchor = ((DocumentSection) mSection).getTextFrameAnchor();
        return anchor == null ? false : Anchor.Vertical.ABSOLUTE_BASELINE.equals(anchor.getVertical());
    }

    private boolean isFrameWithVerticalOverflow()
    {
        OverflowType oft = ((DocumentSection) mSection).getVerticalOverflow();
        if (!OverflowType.ERROR.equals(oft) && !OverflowType.TRUNCATE.equals(oft))
            return false;
        return true;
    }

    @Override
    public void setPosition(FormattedState state, int left, int top, int pageTop)
    {
        // A text frame with a position is placed from its anchor. An absolute horizontal anchor
        // measures from the page, relative to the parent's absolute left; an absolute vertical one
        // measures from pageTop, minus the first line height for baseline frames. Relative anchors
        // offset the given left and top. The alignment shift is added in all cases.
        de.dorrevia.mtext.editor.device.Point position = ((DocumentSection) mSection).getTextFramePosition();
        if (isOverlayed() && position != null)
        {
            Anchor anchor = ((DocumentSection) mSection).getTextFrameAnchor();
            int newLeft;
            if (anchor.getHorizontal().isAbsolute())
                newLeft = position.getX() - mParent.getAbsLeft();
            else
                newLeft = position.getX() + left;
            int newTop;
            if (anchor.getVertical().isAbsolute())
            {
                newTop = pageTop + position.getY() - mParent.getAbsTop();
                if (isFrameOnBaseline())
                    newTop -= mFirstLineHeight;
            }
            else
                newTop = top + position.getY();

            newTop += mAlignShift;
            // The old area is added to the repaint region only when the position actually changes.
            if (mLeft != newLeft || mTop != newTop)
            {
                state.addRenderRegion(getAbsLeft(), getAbsTop(), getWidth(), getHeight());
                mLeft = newLeft;
                mTop = newTop;
            }
        }
        else
            super.setPosition(state, left, top, pageTop);
    }

    @Override
    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws
            ViewVisitorException
    {
        return handler.handleDocumentSectionEnd(this, currentResult);
    }

    @Override
    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
    {
        return handler.handleDocumentSectionStart(this);
    }


    @Override
    public boolean hasBindWithPrevious()
    {
        return ((DocumentSection) mSection).hasBindWithPrevious();
    }

    /**
     * Closes the document's last page. It makes a pending forced page break, applies page insets,
     * places queued images at the last view and the last footer, and adds an empty back page for
     * duplex output. It ends by writing the final page count.
     */
    void finishLastPage(FormattedState state)
    {
        BreakType pendingBreakAfter = state.getPendingBreakAfter();
        boolean pendingBreakAfterManual = state.isPendingBreakAfterManual();

        state.setPendingBreakAfter(BreakType.NONE, false);
        DocumentSectionReformatData lastSectionReformatData = (DocumentSectionReformatData) state.getLastSectionReformatData();
        int docPosition = state.getPendingBreakAfterDocumentPosition();
        int childCount = getChildCount();

        // Only a forced break after is made here; other pending break types end with the document.
        if (BreakType.PAGE_BREAK_FORCED.equals(pendingBreakAfter))
        {
            handleSectionBreakBefore(state, childCount, childCount, docPosition,
                    lastSectionReformatData, pendingBreakAfter, false, pendingBreakAfterManual);
        }
        addPageInsets(getChildCount());
        if (!mRelativelyPositionedImages.isEmpty() && getChildCount() > 0)
        {
            FormattedView fv = (FormattedView) getChild(getChildCount() - 1);
            updateImagePositions(state, state.sectionHeightCounter(), mRelativelyPositionedImages, fv.mLeft, fv.mTop);
        }
        int pageNum = state.getPageNum();
        try
        {
            createFooterView(getChildCount(), getDocumentEndOffset() - 1, getDocumentEndOffset() - 1, lastSectionReformatData, state, null, true);
        }
        finally
        {
            // The page field for the last page is written with the number from before the footer,
            // even if footer formatting fails.
            getDocumentView().addPageField(getDocumentEndOffset() - 1, pageNum, true);
        }

        if (isDuplexOrSemiduplex())
        {
            state.setPagePosition(PageNumberProvider.PagePosition.LAST);
            try
            {
                createEmptyBackPageContent(state, lastSectionReformatData, getDocumentEndOffset() - 1, getChildCount(), getDocumentEndOffset() - 1, null, true);
                updateSectionHeight(state, lastSectionReformatData, true);
                pageNum = state.getPageNum();
            }
            finally
            {
                // The page position is set back to FIRST after the empty back page.
                state.setPagePosition(PageNumberProvider.PagePosition.FIRST);
            }
        }

        finishPageNumberingSection(state, lastSectionReformatData, pageNum, getDocumentEndOffset() - 1, true, true);

    }

    private boolean isDuplexOrSemiduplex()
    {
        if (!DuplexMode.isSemiDuplex(((DocumentSection) getSection()).getDuplexMode()) && !DuplexMode.isDuplex(((DocumentSection) getSection()).getDuplexMode()))
            return false;
        return true;
    }

    /**
     * Returns the bottom of the last page break view starting at or before documentPosition, or 0
     * when there is none. Example: breaks at offsets 100 (top 5000, height 400) and 300 give 5400
     * for position 200.
     */
    @Override
    public int getPageOffset(int documentPosition)
    {
        int cnt = getChildCount();
        int result = 0;
        for (int i = 0; i < cnt; i++)
        {
            View v = getChild(i);
            if (v instanceof PageBreakView)
            {
                PageBreakView pb = (PageBreakView) v;
                if (pb.getDocumentStartOffset() > documentPosition)
                    return result;
                result = pb.getAbsTop() + pb.getHeight();
            }
        }
        return result;
    }

    @Override
    protected boolean hasUnsortedChildren()
    {
        return mHasUnsortedChildren;
    }

    /**
     * Lines of the section are bound together only when its keep property is TRUE.
     */
    @Override
    boolean isBindLines()
    {
        return Boolean.TRUE.equals(((DocumentSection) mSection).getKeep());
    }

    @Override
    public int getAlignShift()
    {
        return mAlignShift;
    }

    public boolean isInvisibleOptionalSection()
    {
        return mInvisibleOptionalSection;
    }

    /**
     * Pairs the break type that remains after checkColumnBreak with the view index after any
     * footnote views it inserted.
     */
    private static class ColumnBreakResult
    {
        private final BreakType mBreatType;
        private final int mViewIdx;

        public ColumnBreakResult(BreakType breatType, int viewIdx)
        {
            mViewIdx = viewIdx;
            mBreatType = breatType;
        }

        public int getViewIdx()
        {
            return mViewIdx;
        }

        public BreakType getBreatType()
        {
            return mBreatType;
        }
    }
}
