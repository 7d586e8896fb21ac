package de.dorrevia.mtext.editor.view;

/**
 * Counts the height of a page together with calculation of height, top offset and bottom of a block.
 * Blocks represent page header/footer or text columns and are located on a page.
 * Overall heightCounter has two purposes: 1) counting position of current
 * block on the page side and checking if there is enough
 * space to place further blocks on the page side;
 * 2) calculation of page bottom position for a page side overlayed with floating pictures.
 * Page side are two pages of spread or entire page. 
 */
public class HeightCounter
{ 
    private int mRequiredPageHeight;         // required page height (usually some line or frame) - in --absolute-- coordinates
    private int mSectionRequiredPageHeight;  // required page height to be considered in current section (if section produces a pagebreak) - in --absolute-- coordinates
    private int mCurrentPageTop;             // top position of current page - in --page-absolute-- coordinates
    private int mColumnHeight;               // Height of current section column (current column can be processed with normal spacing, sum of all columns height can be overlayed with image frame) - in --absolute-- coordinates
    private int mPageHeight;                 // Max height of all columns on page (page can be processed with normal spacing, sum of all columns height can be overlayed with image frame) - in --section-relative-- coordinates
    private int mPageSumHeight;              // The sum of Height of all columns on page (when multiple columns) - in --section-relative-- coordinates
    private int mOverlayedBottom;            // if greater than (topInset + columnHeight), page can be overlayed with a page-bound picture up to this position
    private int mPhysicalPageHeight;         // height of single page (independent if in current page in spread there is already some content) - in --absolute-- coordinates
    private int mTopInset;                   // current space/offset relative to current page
    private int mPageStartTopInset;          // current space/offset relative to current section of new page
    private boolean mSectionProducedPageBreak = true;     // true if section currently processed produced a pagebreak, false - otherwise
    private int mNumberOfSectionsProducedAfterPageBreak = 0;    // the number of sections produced after a pagebreak
    private boolean mPageHasText;            // true if current page contains text (or other no-empty elements except header/footer), false - otherwise
    private boolean mOnlyTableHeaderRowOnPage;        // true if current page contains only table header row(s) without any other rows
    private int mAbsCurrentPageTop;          // absolute top position of current page - in --absolute-- coordinates
    private int mAbsPageHeight;              // summarized height of previous sections pages (or height of current page if produced pagebreak or no pagebreaks yet)
    private int mRebalancingHeight;          // if used rebalancing, this describes the height to which current column is rebalanced - in -section-relative-- coordinates
    private int mLastHeaderHeight;           // used only temporary
    private int mFooterHeight;               // height of current page footer
    private boolean mHadNonBindedRow;        // true, if there was a table row, that wouldn't stay together with previous one - false on new page
    private int mFootnotesHeight;            // Additional height for footnote on current page
    
    /**
     * The constructor sets mSectionProducedPageBreak to false, replacing the field's initial true.
     * current() starts at topInset because the inset is counted in the page top.
     */
    public HeightCounter(int topInset, int requiredHeight, int physicalPageHeight, int footerHeight)
    {
        mCurrentPageTop = topInset;
        mAbsCurrentPageTop = 0;
        mAbsPageHeight = 0;
        mTopInset = topInset;
        mPageStartTopInset = mTopInset;
        mSectionRequiredPageHeight = requiredHeight;    
        mRequiredPageHeight = mSectionRequiredPageHeight;
        mPhysicalPageHeight = physicalPageHeight;
        mSectionProducedPageBreak = false;
        mNumberOfSectionsProducedAfterPageBreak = 0;
        mLastHeaderHeight = 0;
        mFooterHeight = footerHeight;
    }
    
    /**
     * Creates new counter based on an existing one.
     * @param other
     */
    public HeightCounter(HeightCounter other)
    {
        copyFrom(other);
    }
        
    public void breakPage(int topInset, int breakHeight, int nextPageHeight, int nextPhysicalPageHeight, int footerHeight)
    {
        // Page-relative top moves past the tallest column, the break gap and the new inset.
        // Example: top 40, page height 500, break 20, inset 30 gives 590.
        mCurrentPageTop += mPageHeight + breakHeight + topInset; // only pageheight - other page content can come ahead
        // Reads the old mPageStartTopInset and mLastHeaderHeight, so it must run before both are
        // reset below.
        mAbsCurrentPageTop += mAbsPageHeight + mPageHeight + breakHeight + mPageStartTopInset + mLastHeaderHeight;
        mTopInset = topInset;
        mPageStartTopInset = mTopInset;
        mColumnHeight = 0;
        mAbsPageHeight = 0;
        mPageHeight = 0;
        mPageSumHeight = 0;
        mRebalancingHeight = 0;
        mSectionRequiredPageHeight = nextPageHeight;
        mRequiredPageHeight = mSectionRequiredPageHeight;
        mPhysicalPageHeight = nextPhysicalPageHeight;
        mSectionProducedPageBreak = true;
        mNumberOfSectionsProducedAfterPageBreak = 0;
        mLastHeaderHeight = 0;
        mPageHasText = false;
        mFooterHeight = footerHeight;
        mHadNonBindedRow = false;
        mFootnotesHeight = 0;
    }
    
    /**
     * We need to calculate correct SpaceBefore for the first paragraph after pageBefore.
     * Indeed, after pageBefore space before = 0.
     * But in a case if section produced pageBreak, space before for first paragraph 
     * on next section will be also = 0.
     * In other cases it shall be normal top inset.
     */
    private int calculateCurrentTopInset()
    {
        // Fresh counter (no break, count 0) keeps mTopInset. First section after breakPage gets 0.
        // Every later section gets 0 until the next breakPage, because nextSection increments the
        // count after this call.
        int result = mSectionProducedPageBreak? 0 : mTopInset; 
        result = (mNumberOfSectionsProducedAfterPageBreak > 0)? 0 : result;
        return result;
    }
    
    /**
     * Called when starting a new section.
     * @param newTopInset The distance from previous binding to the start of page for next section
     */
    public void nextSection(int newTopInset)
    {
        // Must run before mPageHeight is zeroed: the finished section's height leaves this
        // section's budget and, below, is added to mAbsPageHeight.
        mSectionRequiredPageHeight -= mPageHeight;
        mRequiredPageHeight = mSectionRequiredPageHeight;
        // Runs before mTopInset is replaced, so the previous inset decides the new column start.
        mCurrentPageTop = calculateCurrentTopInset();     // Make this column start at the section's top inset
        mTopInset = newTopInset;
        mColumnHeight = 0;
        mRebalancingHeight = 0;
        mAbsPageHeight += mPageHeight;
        mPageHeight = 0;
        mPageSumHeight = 0;
        mOverlayedBottom = 0;
        mSectionProducedPageBreak = false;
        ++mNumberOfSectionsProducedAfterPageBreak;
    }
    
    public void breakColumn(boolean manualBreak)
    {
        if (manualBreak)
        {
            // Rebalancing height only grows, to the tallest manually broken column including its
            // footnotes. Example: column 300 plus footnotes 40 against 320 gives 340.
            mRebalancingHeight = mColumnHeight + mFootnotesHeight > mRebalancingHeight ? mColumnHeight + mFootnotesHeight : mRebalancingHeight;
        }
        mFootnotesHeight = 0;
        mColumnHeight = 0;
    }
        
    /**
     * Header heights push the page top down and shrink the required height. Body heights grow the
     * column and the page sum, and the page height follows the tallest column.
     */
    void add(int value, boolean isHeader)
    {
        if (isHeader)
        {
            mCurrentPageTop += value;
            mLastHeaderHeight += value;
            mSectionRequiredPageHeight -= value;
            mRequiredPageHeight = mSectionRequiredPageHeight;
        }
        else
        {
            mColumnHeight += value;
            mPageSumHeight += value;
            if (mColumnHeight > mPageHeight)
                mPageHeight = mColumnHeight;

            // Only a positive value marks the page as holding text; zero or negative never clears
            // the flag.
            mPageHasText |= value > 0;
        }
    }

    void addOverlay(int bottom)
    {
        if (bottom > mOverlayedBottom)
            mOverlayedBottom = bottom;
    }
    
    public int current()
    {
        return mCurrentPageTop + mColumnHeight; // required page space might be greater than page content
    }
    
    public int columnHeight()
    {
        return mColumnHeight;
    }
    
    /**
     * Reliable check if a new range of the given height would
     * exceed this counters current page height. The footnote height is considered as well.
     * @param height the height of the new range
     * @param checkEmptyPage if true an empty page always has space
     */
    public boolean hasNoSpaceFor(int height, boolean checkEmptyPage)
    {
        if (checkEmptyPage && !isPageHasText())
            return false;   // If page is empty one text line can be put on the page anyway
        if (height == 0)    // If no real space required like empty line we can assume it shouldn't be dropped whatever would still take more space
            return false;
        // Strict comparison, so an exact fit still fits. Example: column 700, footnotes 50, new
        // 250, required 1000 returns false.
        return (mColumnHeight + mFootnotesHeight + height) > mRequiredPageHeight;
    }
    
    boolean isEmptyPage()
    {
        return !mPageHasText;
    }
    
    public int remainingOnPage(boolean overlayed) 
    {
        int requiredPageHeight = mAbsPageHeight + requiredHeight(overlayed) - mCurrentPageTop + mPageStartTopInset + mLastHeaderHeight;
        // Clamped, so an overfull page reports 0 rather than a negative value.
        return Math.max(mPhysicalPageHeight - requiredPageHeight, 0);
    }
    
    public int pageBottom()
    {
        return mCurrentPageTop + mPageHeight;
    }
    
    int pageSumHeight()
    {
        return mPageSumHeight + mFootnotesHeight;
    }
    
    void restartLastPage(int requiredHeight)
    {
        mRequiredPageHeight = mRebalancingHeight > requiredHeight ? mRebalancingHeight : requiredHeight;   // Even if a column or page was reformatted with larger height we must stick to rebalancing height
        
        // Only column and page counters are cleared. The page top, rebalancing height and overlay
        // bottom stay for the redo.
        mColumnHeight = 0;
        mPageHeight = 0;
        mPageSumHeight = 0;
        mFootnotesHeight = 0;
        mPageHasText = false;
        mHadNonBindedRow = false;
    }

    int requiredHeight(boolean overlayed)
    {
        // A page-bound picture only counts when it reaches below the content bottom.
        if (overlayed)
            return Math.max(mOverlayedBottom, mCurrentPageTop + mPageHeight);
        else
            return mCurrentPageTop + mPageHeight;
    }
    
    int pageHeight()
    {
        return mPageHeight;
    }
    
    int overlayedBottom()
    {
        return mOverlayedBottom;
    }
    
    void copyFrom(HeightCounter other)
    {
        mColumnHeight = other.mColumnHeight;
        mCurrentPageTop = other.mCurrentPageTop;
        mNumberOfSectionsProducedAfterPageBreak = other.mNumberOfSectionsProducedAfterPageBreak;
        mOverlayedBottom = other.mOverlayedBottom;
        mPageHeight = other.mPageHeight;
        mPageSumHeight = other.mPageSumHeight;
        mPhysicalPageHeight = other.mPhysicalPageHeight;
        mRequiredPageHeight = other.mRequiredPageHeight;
        mSectionProducedPageBreak = other.mSectionProducedPageBreak;
        mSectionRequiredPageHeight = other.mSectionRequiredPageHeight;
        mTopInset = other.mTopInset;
        mPageStartTopInset = other.mPageStartTopInset;
        mAbsCurrentPageTop = other.mAbsCurrentPageTop;
        mAbsPageHeight = other.mAbsPageHeight;
        mRebalancingHeight = other.mRebalancingHeight;
        mLastHeaderHeight = other.mLastHeaderHeight;
        mPageHasText = other.mPageHasText;
        mFooterHeight = other.mFooterHeight;
        mHadNonBindedRow = other.mHadNonBindedRow;
        mOnlyTableHeaderRowOnPage = other.mOnlyTableHeaderRowOnPage;
        mFootnotesHeight = other.mFootnotesHeight;
    }
    
    public int getTopInset() {
        return mTopInset;
    }

    boolean isPageHasText() {
        return mPageHasText;
    }

    void setPageHasText(boolean pageHasText) {
        this.mPageHasText = pageHasText;
    }
    
    public int getAbsCurrentPageTop()
    {
        return mAbsCurrentPageTop;
    }
    
    public void updatePageHeight(int newPageHeight)
    {
        // The section's budget is the new page height minus earlier sections and headers on this
        // page. Example: 1000 - 300 - 50 = 650.
        mSectionRequiredPageHeight = newPageHeight - mAbsPageHeight - mLastHeaderHeight;
        mRequiredPageHeight = mSectionRequiredPageHeight;
    }
    
    public int getSectionRelativePageTop() {
        // Page top without the headers added on this page.
        return mCurrentPageTop - mLastHeaderHeight;
    }
    
    public int getCurrentPositionOnPage()
    {
        return mAbsPageHeight + mPageHeight + mLastHeaderHeight;
    }
    
    public boolean isSectionProducedPageBreak()
    {
        return mSectionProducedPageBreak;
    }
    
    public int getSectionRequiredPageHeight()
    {
        return mSectionRequiredPageHeight;
    }
    
    public void addRequiredHeight(int heightIncrease)
    {
        mRequiredPageHeight += heightIncrease;
    }

    public void addUpToRequiredPageHeight(int value) {
        // On overflow the column is filled exactly to the required height, without footnotes.
        // Example: required 1000, column 900, value 200 adds 100. Zero or negative values are
        // added unchanged.
        if (value > 0 && hasNoSpaceFor(value, false)) // It's a positive height and doesn't fit into the current page/column
            add(mRequiredPageHeight - mColumnHeight, false); // Add the rest of the page/column
        else
            add(value, false);
    }

    public int getLastHeaderHeight() {
        return mLastHeaderHeight;
    }

    public int getFooterHeight() {
        return mFooterHeight;
    }
    
    public void setPhysicalPageHeight(int physicalPageHeight)
    {    
        mPhysicalPageHeight = physicalPageHeight;
    }

    /**
     * Replaces the current top inset with a new value if the current page is still empty.
     * @param topInset
     */
    public void resetTopInset(int topInset)
    {
        // Only an empty page changes. The page top moves by the difference, so 30 to 50 shifts
        // current() down by 20.
        if (isEmptyPage())
        {
            mCurrentPageTop += (topInset - mTopInset);
            mTopInset = topInset;
            mPageStartTopInset = topInset;
        }
    }

    public boolean hadNonBindedRow()
    {
        return mHadNonBindedRow;
    }
    
    public void setHadNonBindedRow(boolean hadNonBindedRow)
    {
        mHadNonBindedRow = hadNonBindedRow;
    }
    
    public boolean isOnlyTableHeaderRowOnPage() {
        return mOnlyTableHeaderRowOnPage;
    }

    public void setOnlyTableHeaderRowOnPage(boolean onlyTableHeaderRowOnPage) {
        mOnlyTableHeaderRowOnPage = onlyTableHeaderRowOnPage;
    }

    public void addFootnote(int height) {
        // Accumulates; reset by breakColumn, breakPage and restartLastPage.
        mFootnotesHeight += height;
    }

    public int getFootnotesHeight() {
        return mFootnotesHeight;
    }

    public void setFootnotesHeight(int height) {
        mFootnotesHeight = height;
    }

}
