/*
 * Lays out a section's children top to bottom in columns and pages, with a HeightCounter deciding
 * where each child goes and when to break. Each child is positioned in beforeAddChild and checked
 * for fit in childGrown. Its break-before is applied when it is added and its break-after when it
 * is finished. A page break closes the last paragraph's box, fires the page-break events, adds the
 * old page's footer, a break view, then the watermark and header, and returns to the first column.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionElement;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.VisitorHelper;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.FormattedState;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.HeightCounter;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.editor.view.PageBreakResult;
import de.dorrevia.mtext.editor.view.PageBreakView;
import de.dorrevia.mtext.editor.view.ParagraphView;

public class DocumentSectionViewBuilder extends ViewBuilder<DocumentSection, DocumentSectionView> {

    /**
     * Overlayed sections get a fresh counter; other sections take one from the formatted state and
     * advance it to a new section.
     */
    private HeightCounter mHeightCounter;
    /**
     * Ensures the section's own break-before runs once, before its first child is positioned.
     */
    private boolean mFirstViewAdded;
    private ParagraphView mLastParagraphView;
    private int mColumnLeft;
    private int mColumnIdx;

    public DocumentSectionViewBuilder(ViewBuilder parent, DocumentSection section, DocumentSectionView view, int elementIndex) {
        super(parent, section, view, elementIndex);
        initHeightCounter();
    }

    private void initHeightCounter() {
        int topInset = mElement.getTopInset();
        int pageHeight = mElement.getPageHeight();
        int physicalPageHeight = mElement.getPhysicalPageHeight();
        int footerHeight = mElement.getFooterHeight();
        if(mView.isOverlayed()) {
            mHeightCounter = new HeightCounter(topInset, pageHeight, physicalPageHeight, footerHeight);
        } else {
            mHeightCounter = getFormattedState().getSectionHeightCounter(topInset, pageHeight, physicalPageHeight, footerHeight);
            mHeightCounter.nextSection(topInset);
        }
    }

    @Override
    public ViewBuilder add(AbstractDocumentElement element, int elementIndex) {
        if(!mFirstViewAdded) {
            mFirstViewAdded = true;
            checkForcedBreak(this, true);
        }
        return super.add(element, elementIndex);
    }

    @Override
    protected void beforeAddChild(ViewBuilder child) {
        // The child's own break-before is checked before it is positioned at the current column
        // and height.
        checkForcedBreak(child, true);
        // x is the current column's left edge and y is the counter's current height.
        child.getView().setPosition(getFormattedState(), mColumnLeft, mHeightCounter.current(), mHeightCounter.getAbsCurrentPageTop());
    }

    /**
     * Growth is not forwarded to the parent; only the child's fit is checked.
     */
    @Override
    protected void childGrown(ViewBuilder child) {
        if(child.getView() instanceof ParagraphView) {
            mLastParagraphView = (ParagraphView)child.getView();
        }
        checkAutoBreak(child);
    }

    @Override
    protected void childFinished(ViewBuilder child) {
        FormattedView view = child.getView();
        if(view instanceof ParagraphView) {
            mLastParagraphView = (ParagraphView)view;
        }
        checkForcedBreak(child, false);
        super.childFinished(child);
    }

    private void checkAutoBreak(ViewBuilder child) {
        FormattedView view = child.getView();
        int height = view.getHeight();
        // When there is no room, the next column is tried, else a new page starts at document
        // offset 0, whereas forced breaks pass an element's offset.
        if(mHeightCounter.hasNoSpaceFor(height, true)) {
            if(!newColumnBreak(false)) {
                newPageBreak(0);
            }
        }
    }

    /**
     * Every element checked here must implement DocumentSectionElement for the cast to succeed. A
     * column break in the last column is dropped, and no page break is made instead.
     */
    private void checkForcedBreak(ViewBuilder builder, boolean breakBefore) {
        AbstractDocumentElement element = builder.getElement();
        DocumentSectionElement sectionElement = (DocumentSectionElement)element;
        BreakType breakType = breakBefore ? sectionElement.getBreakBefore() : sectionElement.getBreakAfter();
        int documentOffset = breakBefore ? element.getStartOffset() : element.getEndOffset();
        if(BreakType.PAGE_BREAK.equals(breakType)) {
            newPageBreak(documentOffset);
        } else if(BreakType.COLUMN_BREAK.equals(breakType)) {
            newColumnBreak(true);
        }
    }

    private boolean newColumnBreak(boolean manual) {
        // Example: with 3 columns, index 0 goes to 1 and 1 goes to 2; at 2 the check 3 < 3 fails
        // and false is returned.
        if(mColumnIdx+1 < mElement.getColumnCount()) {
            setColumn(mColumnIdx+1);
            mHeightCounter.breakColumn(manual);
            return true;
        }
        return false;
    }

    /**
     * Keeps the index, the left edge and the formatted state's column in step.
     */
    private void setColumn(int columnIdx) {
        mColumnIdx = columnIdx;
        mColumnLeft = mElement.getInnerColumnLeft(mColumnIdx);
        getFormattedState().setCurrentColumn(mColumnIdx);
    }

    private void newPageBreak(int documentOffset) {
        if(mLastParagraphView != null) {
            mLastParagraphView.closeBox(mHeightCounter);
        }

        FormattedState formattedState = getFormattedState();
        PageBreakResult pageBreakResult;
        // The before event uses the closing page's number, and its footer is added before
        // incPageNum and breakPage so it stays on that page; the watermark and header come after
        // breakPage with the new number.
        pageBreakResult = getDocumentView().fireBeforePageBreak(formattedState.getPageNum(), documentOffset, documentOffset, true, true, false);
        // footer of the page being closed
        addHeaderInstance(pageBreakResult.getPageFooterInstance());
        formattedState.incPageNum();
        PageBreakView pageBreak = addPageBreakView(documentOffset);
        mHeightCounter.breakPage(mElement.getTopInset(), pageBreak.getHeight(), mElement.getPageHeight(), mElement.getPhysicalPageHeight(), mElement.getFooterHeight());

        pageBreakResult = getDocumentView().fireAfterPageBreak(formattedState.getPageNum(), documentOffset, documentOffset, true, null, PageBreakListener.HeaderType.WATERMARK, PageBreakListener.HeaderType.HEADER);
        if(pageBreakResult.getWatermarkInstance() != null) {
            addHeaderInstance(pageBreakResult.getWatermarkInstance());
        }
        addHeaderInstance(pageBreakResult.getPageHeaderInstance());
        setColumn(0);
    }

    private PageBreakView addPageBreakView(int documentOffset) {
        FormattedState formattedState = getFormattedState();
        // Spans the outer width at the bottom of the current page and records the height left
        // unused there. It is added through addChildView, so it skips beforeAddChild and
        // accommodate and triggers no further break.
        PageBreakView pageBreak = new PageBreakView(mView, documentOffset);
        pageBreak.setWidth(mElement.getOuterWidth());
        pageBreak.setRemainingHeight(mHeightCounter.remainingOnPage(false));
        pageBreak.setPosition(formattedState, 0, mHeightCounter.pageBottom(), mHeightCounter.getAbsCurrentPageTop());
        addChildView(pageBreak);
        return pageBreak;
    }

    private void addHeaderInstance(DocumentSection headerInstance) {
        try {
            // The visitor is rooted at this builder, so header and footer elements become this
            // section's children and pass through add and its break checks; checked exceptions are
            // rethrown unchecked.
            VisitorHelper helper = new VisitorHelper();
            helper.visitPart(new ViewBuilderModelVisitor(this), headerInstance);
        } catch (ModelVisitorException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * build end will continue here. We have to rebalance columns for the last column and
     * add the final page break, if any
     */
    @Override
    public void finish() {
        rebalanceColumns();
        // Break-after is applied before super.finish reports this section to its parent.
        checkForcedBreak(this, false);
        super.finish();
    }

    private void rebalanceColumns() {
        if(mElement.getColumnCount() <= 1) {
            // nothing to rebalance, only one (or no) column
            return;
        }
    }
}
