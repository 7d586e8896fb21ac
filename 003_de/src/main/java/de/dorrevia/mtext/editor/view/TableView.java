/*
 * Lays out a table model as a vertical column of row views and splits it across pages. reformat
 * derives the widow, orphan and bind-lines settings from the table, measures the footer rows and
 * then hands layout to the superclass; partialReformat rebuilds only the rows from the current
 * start offset onward. insertPageBreak moves the trailing child views into a new continuation
 * TableView and inserts footer rows supplied by the page-break listener. afterPageBreak inserts
 * listener-supplied header rows at the top of a continuation and lays out the remaining rows
 * again. Note handling is passed on to every child that is itself a NoteContainer.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractTableHeaderFooterInstance;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableRow;

import java.util.ArrayList;

/**
 * Table View.
 */
public class TableView extends AbstractDocumentSectionView implements PagebreakableView, NoteContainer
{
    /**
     * Summed height of the table's footer rows, measured in reformat and copied into each
     * continuation view by insertPageBreak.
     */
    private int mFooterRowsHeight = 0;
    /**
     * Cache for getLastTextLineIndex, where -1 means it has not been computed yet.
     */
    private int mLastTextLineIndex = -1;

    /**
     * This flag is set, if it is the first part of a table.
     * It will be set to false after page break.
     */
    private boolean mOriginalTableView;
    /**
     * Copy of the table's bind-lines flag. When it is true, isBindLines reports true,
     * calculateMinUnbreakedHeight uses the full height, and getMinSpace does not stop at the
     * orphan count.
     */
    private boolean mBindLines;
    /**
     * Both counts are clamped to the row count in reformat, and the widow count may then grow to
     * cover bound rows.
     */
    private int mOrphans;
    private int mWidows;

    /**
     * isOriginalTableView is false for the continuation views made by insertPageBreak; it decides
     * whether space before is applied and whether partialReformat re-adds headers.
     */
    TableView(FormattedView parent, Table table, boolean isOriginalTableView)
    {
        super(parent, table);
        mOriginalTableView = isOriginalTableView;
    }

    @Override
    public void setPosition(FormattedState state, int left, int top, int pageTop)
    {
        super.setPosition(state, left, top, pageTop);
    }

    @Override
    ReformatData initReformat(FormattedState state)
    {
        // A pending request to ignore paragraph space before resets the height, and the flag is
        // then cleared so that later views do not inherit it.
        if (state.isIgnoreParagraphSpaceBefore())
            mHeight = 0;

        state.setIgnoreParagraphSpaceBefore(false);
        return super.initReformat(state);
    }

    @Override
    public void reformat(FormattedState formattedState)
    {
        Table table = (Table) getElement();
        int rowCount = table.getRowCount();        
        
        // Protect widows: extend the widow count over rows bound to their neighbours
        mWidows = Math.min(table.getWidows().intValue(), rowCount);
        // Walks backward from index rowCount - mWidows - footerRows. A row bound to its previous
        // row adds one widow, and a row below the current boundary that is bound to its next row
        // adds one as well. The first row below the boundary bound to neither stops the walk.
        // Example with 10 rows, 2 widows and 1 footer row: the walk starts at row 7, and if row 7
        // binds with its previous row the widows become 3. Row 6 is then checked only for
        // bind-with-previous, because 10-3-1 > 6 is false.
        if ((mWidows < rowCount) && (mWidows > 0))
        {        	
        	int footerRows = table.getFooterRowsCount();        	
        
    		for (int i = rowCount - mWidows - footerRows; i >= 0; i--)
            {
            	TableRow row = table.getRow(i);
            	if (row.getBindWithPrevious())
            		mWidows++;
            	else if (rowCount - mWidows - footerRows > i)
            	{
                	if (row.getBindWithNext())
                		mWidows++;
                	else
                		break;
            	}            	
            }
        }
        
        mOrphans = Math.min(table.getOrphans().intValue(), rowCount);
        
        mBindLines = table.getBindLines();
        // In measuring mode the footer row views are built and reformatted but not added as
        // children, and their heights are added to mHeight.
        mFooterRowsHeight = createFooterRowViews(formattedState, 0, 0, true);
        // The left edge is shifted by the table's own left offset plus the parent's absolute left.
        mLeft += table.getLeftOffset().intValue() + getParent().getAbsLeft();
        int prevColumn = formattedState.getCurrentColumn();
        try
        {
            // The table is laid out in column 0. The previous column is restored and the table
            // start offset is reset to -1 in the finally block, even if the superclass throws, so
            // that later createViews calls take the normal path.
            formattedState.setCurrentColumn(0);
            super.reformat(formattedState);
            formattedState.setIgnoreParagraphSpaceBefore(false);
            formattedState.setAddFirstColumnSpaceBefore(false);
        }
        finally
        {
            formattedState.setCurrentColumn(prevColumn);
            formattedState.setReformatTableStartOffset(-1);
        }
    }

    @Override
    protected void afterViewFormatted(FormattedView v)
    {
        super.afterViewFormatted(v);
        // Non-row views that are not overlaid, and rows that are an invisible first header or last
        // footer, get height 0 so that they take no vertical space inside the table.
        if ((!v.isOverlayed() && !(v instanceof TableRowView)) ||
            (v instanceof TableRowView &&
                ((TableRowView)v).isInvisibleFirstHeaderOrLastFooterRow()))
        {
            v.mHeight = 0;
        }
    }

    @Override
    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException
    {
        return handler.handleTableEnd(this, currentResult);
    }

    @Override
    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
    {
        return handler.handleTableStart(this);
    }

    @Override
    int getSpaceBefore()
    {
        Table table = (Table) getElement();
        // Only the first part of a split table gets space before; continuation parts start
        // directly at their top.
        return mOriginalTableView ? table.getSpaceBefore() : 0;
    }

    @Override
    int getSpaceAfter()
    {
        Table table = (Table) getElement();
        return table.getSpaceAfter();
    }

    @Override
    public void partialReformat(FormattedState formattedState, DocumentSectionReformatData data, boolean afterPagebreak)
    {
        Table table = (Table) getElement();
        // Unlike reformat, only the table's left offset is added here, not the parent's absolute
        // left.
        mLeft += table.getLeftOffset().intValue();
        formattedState.setIgnoreParagraphSpaceBefore(false);
        formattedState.setAddFirstColumnSpaceBefore(false);
        // Because && binds tighter than ||, this branch runs either when rebalancing outside a
        // page break and outside height calculation, or whenever any child contains notes.
        if (data.isRebalancingColumns() && !afterPagebreak && !formattedState.isCalculationHeight() ||
            containsNotes(formattedState))
        {
            // Reformat only rows that were not yet reformatted
            int startOffset = getDocumentStartOffset();
            // A positive start offset makes createViews rebuild views only from the row containing
            // this part's start.
            formattedState.setReformatTableStartOffset(startOffset);
            mViews = createViews(mViews, formattedState); 
            
            mWidth = 0;
            // Height restarts from the space before, which is 0 for a continuation part.
            mHeight = getSpaceBefore();
            super.reformat(formattedState, 0, getChildCount(), 0, data);
            // A continuation part that is not reached through a page break gets its header rows
            // re-inserted and its rows laid out again by afterPageBreak.
            if (!afterPagebreak && !mOriginalTableView)
                afterPageBreak(formattedState);
            // Resetting the offset to -1 keeps later createViews calls from being limited to this
            // part.
            formattedState.setReformatTableStartOffset(-1);
        }
    }    

    /**
     * Creates a views list that contains only the table rows not yet reformatted.
     * @param oldViews The old list.
     * @param state The formatted state.
     * @return The new list.
     */
    @Override
	ArrayListEx createViews(ArrayList oldViews, FormattedState state)
    {
		// Only a positive table start offset takes the partial path; 0 or -1 falls back to the
		// superclass. On that path oldViews is ignored and fresh views are made from the model for
		// each child, from the one at the part's start offset to the end.
		if (state.getReformatTableStartOffset() > 0)
		{
			ArrayListEx result = new ArrayListEx();
			int size = getElementCount();
            DocumentView documentView = getDocumentView();
        	ViewFactory factory = documentView.getViewFactory();
        	Document document = (Document) getDocumentView().getElement();
        	AbstractDocumentPart part = document.getPartAtPosition(
        			state.getReformatTableStartOffset()); 
        	Table table = (Table) getElement();
        	for (int i = table.getChildIndex(part.getStartOffset()); i < size; i++)
            {
                Element element = table.getChild(i);
                View v = factory.modelToView(this, element);
                result.add(v);
            }
			return result;
		}
		else
			return super.createViews(oldViews, state);
    }

    @Override
    public int getMinSpace(FormattedState formattedState)
    {
        // rowNr counts both rows and, until the first non-header row, non-row children, so that it
        // can later serve as a child index.
        int rowNr = 0;
        int minHeight = getSpaceBefore();
        boolean countParagraphs = true;
        int orphans = getOrphans();
        for (int i = 0; i < getChildCount(); i++)
        {
            FormattedView v = (FormattedView) getChild(i);
            if (v instanceof TableRowView)
            {
                rowNr++;
                TableRowView rv = (TableRowView) v;
                if (!rv.isInHeader())
                    countParagraphs = false;
                // Each counted row adds its own height plus the height of its notes.
                minHeight += rv.getHeight() + rv.getNotesHeight(formattedState);

                // Protect orphans in table
                if (rowNr >= orphans && (!rv.isBindWithNext() && !mBindLines)) 
                	break;
            }
            else if (countParagraphs)
                rowNr++;
        }

        // If no row view remains at or after index rowNr, the whole table counts as needed, so
        // space after is added too.
        boolean wholeTable = true;
        for (int i = rowNr; i < getChildCount(); i++)
        {
            if (getChild(i) instanceof TableRowView)
            {
                wholeTable = false;
                break;
            }
        }

        if (wholeTable)
            minHeight += getSpaceAfter();

        // Respect the minimum space of the table
        Table table = (Table)getElement();
        // The table's minimum space, when set, acts as a lower bound.
        return Math.max(minHeight, table.getMinimumSpace() != null ? table.getMinimumSpace().intValue() : 0);
    }

    /**
     * Splits this view.
     *
     * @param childIndex The index of the first view to move into the new view.
     * @param hc The height counter.
     * @param state The format state.
     * @return The newly created view.
     */
    @Override
    public FormattedView insertPageBreak(int childIndex,
                                         HeightCounter hc,
                                         FormattedState state)
    {
        // The continuation shares the widow, orphan, bind-lines and footer-height state with this
        // view.
        TableView result = new TableView(mParent, (Table) mSection, false);
        result.mFooterRowsHeight = mFooterRowsHeight;
        result.mWidows = mWidows;
        result.mOrphans = mOrphans;
        result.mBindLines = mBindLines;

        // A break index at the end means there is nothing to move, so no continuation is returned.
        if (childIndex == getChildCount())
        	return null;
        FormattedView child = (FormattedView) getChild(childIndex);
        int footerTop = child.getRelTop();
        // Footer rows from the before-page-break listener are inserted into this view at
        // childIndex, which pushes the break child further down.
        createFooterRowViews(state, footerTop, childIndex, false);
        int linTop = 0;
        int cnt = getChildCount();

        // The index is looked up again because the inserted footer rows have shifted the break
        // child.
        childIndex = getChildIndex(child);

        // Children before the break, including the new footer rows, are re-added to this view. The
        // rest move to the continuation with tops starting at 0, and their heights are taken off
        // this view.
        ArrayListEx<View> views = mViews;
        mViews = new ArrayListEx<View>();

        // Create copy before childIndex.
        for (int i = 0; i < childIndex; i++)
            addChild(views.get(i));

        // Cut all affected views.
        for (int i = childIndex; i < cnt; i++)
        {
            FormattedView lv = (FormattedView) views.get(i);

            if (lv.getElement() instanceof AbstractDocumentElement)
            {
                AbstractDocumentElement docElement = (AbstractDocumentElement) lv.getElement();
                int startOffset = docElement.getStartOffset();
                // Offsets are refreshed from the model element so that the moved views match the
                // current document positions.
                lv.updateOffsets(startOffset, startOffset + docElement.getLength());
            }

            lv.setTop(linTop);

            int linHeight = lv.getHeight();
            mHeight -= linHeight;

            lv.setParent(result);
            result.addChild(lv);

            linTop += linHeight;
        }

        result.setLeft(mLeft);
        // The continuation's height is the sum of the moved children plus the table's space after.
        result.setHeight(linTop + getSpaceAfter());
        result.setWidth(mWidth);
        // Document offsets are split at the first moved child, so the continuation runs to the end
        // of the section.
        result.updateOffsets(child.getDocumentStartOffset(), mSection.getEndOffset());
        setDocumentEndOffset(child.getDocumentStartOffset());

        return result;
    }

    /**
     * Formats the given table header or footer instance.
     *
     * @return the last top value.
     */
    private int formatHeaderInstance(AbstractTableHeaderFooterInstance instance,
                                     DocumentSectionReformatData data,
                                     FormattedState state,
                                     int insertIndex,
                                     int top)
    {
        // Returns 0 when there is no instance or when a header or footer is already being
        // formatted, which prevents nested header or footer insertion.
        if (instance == null || state.isInsideHeaderFooter())
            return 0;

        // The inside flag and the document's loading instance stay set while rows are built, and
        // both are cleared in the finally block.
        state.setInsideHeaderFooter(true);
        DocumentView documentView = getDocumentView();
        Document document = (Document) documentView.getElement();
        document.setLoadingHeaderInstance(instance);
        try
        {
            ViewFactory factory = documentView.getViewFactory();

            for (int i = 0; i < instance.getRowCount(); i++)
            {
                TableRow row = instance.getRow(i);
                FormattedView fv = factory.modelToView(this, row);
                TableRowView frv = (TableRowView) fv;
                // Each row is placed at the running top with the first-header and first-footer
                // flags cleared. It is inserted at consecutive indices from insertIndex, and its
                // height is added to both top and mHeight.
                fv.setTop(top);
                frv.setInFirstHeader(false);
                frv.setInFirstFooter(false);
                if (frv.isInvisibleFirstHeaderOrLastFooterRow())
                    frv.setHeight(0);
                fv.reformat(state);
                addChild(insertIndex, fv);
                top += fv.getHeight();
                mHeight += fv.getHeight();
                insertIndex++;
            }
            return top;
        }
        finally
        {
            state.setInsideHeaderFooter(false);
            document.endLoadHeaderInstance(false);
        }
    }

    /**
     * Creates the views for footer rows, or only calculates their height.
     * @return the height of the footer rows, or the last top value of the inserted footer.
     */
    private int createFooterRowViews(FormattedState state, int footerTop, int childIndex, boolean onlyCalculateHeight)
    {
        // In insert mode the listener is asked for a table footer at the break child's start
        // offset on the current page. Its rows are placed before that child starting at footerTop,
        // and the top after the last row is returned; 0 is returned when no footer instance comes
        // back.
        if (!onlyCalculateHeight)
        {
            FormattedView child = (FormattedView) getChild(childIndex);
            PageBreakResult breakResult = getDocumentView().fireBeforePageBreak(
                state.getPageNum(),
                child.getDocumentStartOffset(),
                child.getDocumentStartOffset(),
                true,
                false,
                false,
                PageBreakListener.HeaderType.TABLE_FOOTER);
            if (breakResult != null)
            {               
                AbstractTableHeaderFooterInstance tableFooterInstance =
                    breakResult.getTableFooterInstance();
                if (tableFooterInstance != null)
                {
                    return formatHeaderInstance(tableFooterInstance,
                        new DocumentSectionReformatData(),
                        state,
                        childIndex,
                        footerTop);
                }
            }
            return 0;
        }
        // In measuring mode each footer row view is built only to take its height, which is added
        // both to mHeight and to the returned sum.
        int footerRowsHeight = 0;
        Table table = (Table) getElement();
        for (int i = 0; i < table.getFooterRowsCount(); i++)
        {
            TableRow footerRow = table.getFooterRow(i);

            DocumentView documentView = getDocumentView();
            ViewFactory factory = documentView.getViewFactory();

            FormattedView frv = factory.modelToView(this, footerRow);
            frv.reformat(state);
            int linHeight = frv.getHeight();
            mHeight += linHeight;
            footerRowsHeight += linHeight;
        }
        return footerRowsHeight;
    }

    @Override
    public void afterPageBreak(FormattedState state)
    {
        int linTop = 0;
        // The listener is asked for a table header at the start of this part.
        PageBreakResult breakResult = getDocumentView().fireAfterPageBreak(
            state.getPageNum(),
            getDocumentStartOffset(),
            getDocumentStartOffset(),
            false,
            null,
            PageBreakListener.HeaderType.TABLE_HEADER);
        if (breakResult != null)
        {
            // A copy of the section height counter tracks how much of the page the re-laid rows
            // use.
            HeightCounter fitsToPageHC = new HeightCounter(state.sectionHeightCounter());

            AbstractTableHeaderFooterInstance tableHeaderInstance = breakResult.getTableHeaderInstance();
            if (tableHeaderInstance != null)
            {
                // The first child is captured before the header rows are inserted at index 0, so
                // that its new index can be found after the insertion.
                FormattedView firstChild = getFirstItem();
                linTop = formatHeaderInstance(tableHeaderInstance,
                    new DocumentSectionReformatData(),
                    state,
                    0,
                    0);

                for (int i = getChildIndex(firstChild); i < getChildCount(); i++)
                {
                    FormattedView lv = (FormattedView) getChild(i);
                    // Body rows are moved below the header, but only rows that still fit are
                    // reformatted and propagate their notes. Every body row, fitting or not,
                    // advances linTop.
                    if (lv instanceof TableRowView && !((TableRowView) lv).isInHeader())
                    {
                        lv.setTop(linTop);
                        if (!fitsToPageHC.hasNoSpaceFor(lv.getHeight(), false))
                        {
                            lv.reformat(state);
                            if (state.hasNotes() && lv instanceof NoteContainer)
                            {
                                ((NoteContainer) lv).propagateNotes((DocumentSectionView) getParent(), state.sectionHeightCounter(), state);
                            }
                            afterViewFormatted(lv);
                        }
                        fitsToPageHC.add(lv.getHeight(), false);
                        linTop += lv.getHeight();
                    }
                    // Each child from the former first child onward gets its offsets refreshed,
                    // and the last child sets this view's end offset.
                    AbstractDocumentElement element = (AbstractDocumentElement) lv.getElement();
                    final int startOffset = element.getStartOffset();
                    lv.updateOffsets(startOffset, startOffset + element.getLength());

                    if (i == getChildCount() - 1)
                        updateOffsets(getDocumentStartOffset(), lv.getDocumentEndOffset());
                }
                // A listener result without a header instance leaves the view unchanged.
                setHeight(linTop + getSpaceAfter());
            }
        }

        // Without a listener result, children are reformatted in order until one no longer fits.
        // That child has already been reformatted before the check stops the loop.
        if (breakResult == null)
        {
            int childCount = getChildCount();

            HeightCounter fitsToPageHC = new HeightCounter(state.sectionHeightCounter());

            for (int i = 0; i < childCount; i++)
            {
                FormattedView lv = (FormattedView) getChild(i);
                lv.reformat(state);
                if (state.hasNotes() && lv instanceof NoteContainer)
                {
                    ((NoteContainer) lv).propagateNotes((DocumentSectionView) getParent(), state.sectionHeightCounter(), state);
                }
                afterViewFormatted(lv);
                if (fitsToPageHC.hasNoSpaceFor(lv.getHeight(), false))
                    break;
                fitsToPageHC.add(lv.getHeight(), false);
            }
        }
    }

    @Override
    boolean isPagebreakInsideNeeded()
    {
        Table table = (Table) getElement();
        int cnt = table.getRowCount();
        for (int i = 0; i < cnt; i++)
        {
            // A page break set before any row means the table must break inside.
            if (BreakType.isPageBreak(table.getRow(i).getBreakBefore()))
                return true;
        }
        return false;
    }

    @Override
    boolean isBindWithNext()
    {
        Table table = (Table) getElement();
        // The table binds to the next view if the parent binds lines or the table flag is set.
        boolean result = mParent.isBindLines() || Boolean.TRUE.equals(table.getBindWithNext());
        // Otherwise the first following sibling that is visible and not overlaid decides: a
        // FormattedView answers with its own bind-with-previous, and any other view keeps false.
        if (!result && mParent.hasBindWithPrevious())
        {
            int idx = mParent.getChildIndexBwd(this);
            if (idx > -1)
            {
                int count = mParent.getChildCount();
                for (int i = idx + 1; i < count; i++)
                {
                    View child = mParent.getChild(i);
                    if (!child.isOverlayed() && !ParagraphView.isInvisibleParagraph(child))
                    {
                        if (child instanceof FormattedView)
                            return ((FormattedView) child).isBindWithPrevious();
                        else
                            return result;
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public boolean checkProtectWidows(int currentIndex, int widows)
    {
        // Counts only body rows, not header or footer rows, from currentIndex to the end. The
        // result is false as soon as the count exceeds widows; for example, with widows 2 a third
        // remaining body row gives false.
        int result = 0;
    	int childCount = getChildCount();
    	
    	for(int i = currentIndex; i < childCount; i++)
    	{
            View child = getChild(i);

            // We do not count values that are in header/footer rows
            if (child instanceof TableRowView)
            {            
            	TableRowView row = (TableRowView)child; 
                if (!row.isInHeader() && !row.isInFooter())
                {
                	if (++result > widows)
                	{
                		return false;
                	}
                }                    
            }
    	}
    	
    	if (result <= widows)
    		return true;
    		
    	return false;
    }

    @Override
    public boolean checkProtectOrphans(int currentIndex, int orphans)
    {
    	int result = 0;
    	// If the first child is a row, non-row children are counted only after the first
    	// non-header row; otherwise they are counted from the start.
    	boolean countParagraphs = getChild(0) instanceof TableRowView;

    	for (int i = 0; i < currentIndex; i++)
    	{
    		View child = getChild(i);
    		if (child instanceof TableRowView)
            {
    			TableRowView row = (TableRowView) child;
                if (!row.isInHeader())
                    countParagraphs = false;
                    
                // Rows that are not footer rows are counted, and exceeding the orphan count
                // returns false early.
                if (!row.isInFooter())
                {
                	if (++result > orphans)
                	{
                		return false;
                	}
                }
            }
            else if (!countParagraphs)
                result++;
    	}

        // True only when fewer than orphans counted items precede currentIndex; for example,
        // orphans 2 with one body row before gives true.
        if (result < orphans)
            return true;
        else return false;
    }

    @Override
    boolean isBindWithPrevious()
    {
        Table table = (Table) getElement();
        return Boolean.TRUE.equals(table.getBindWithPrevious());
    }

    @Override
    public int calculateMinUnbreakedHeight(FormattedState formattedState,
                                           DocumentSectionReformatData data,
                                           boolean usePartialReformat)
    {
        // The calculation flag is set for the measuring pass and cleared in finally; it also keeps
        // partialReformat out of its rebalancing-only case.
        formattedState.setCalculationHeight(true);
        try
        {
            if (usePartialReformat)
                partialReformat(formattedState, data, false);
            else
                reformat(formattedState);
        }
        finally
        {
            formattedState.setCalculationHeight(false);
        }

        // A bound table cannot break, so its full formatted height plus note height is needed;
        // otherwise the orphan-based minimum from getMinSpace is used.
        if (mBindLines)
        {
            return getFormattedHeight() + getFooterHeight(formattedState);
        }
        else
        {
            return getMinSpace(formattedState);
        }
    }

    @Override
    boolean hasBindWithPrevious()
    {
        Table table = (Table) getElement();
        return table.hasBindWithPrevious();
    }

    @Override
    public int getOrphans()
    {
        // An orphan count of 0 is treated as 1. Each leading header row or non-row child adds one,
        // up to the first body row; for example, 2 orphans with two header rows gives 4.
        int orphan = mOrphans;
        if (orphan == 0)
            orphan = 1;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (child instanceof TableRowView)
            {
                TableRowView rv = (TableRowView) child;
                if (rv.isInHeader())
                {
                    orphan++;
                }
                else
                    break;
            }
            else
                orphan++;
        }

        return orphan;
    }

    @Override
    public int getWidows()
    {
        return mWidows;
    }

    public int getLastTextLineIndex()
    {
        // Computed once, by scanning backward from the last child past zero-height children and
        // footer rows, stopping at index 0.
        if (mLastTextLineIndex == -1)
        {
            mLastTextLineIndex = getChildCount() - 1;

            View child = getChild(mLastTextLineIndex);
            while ((child.getHeight() == 0 || (child instanceof TableRowView && ((TableRowView) child).isInFooter())) && mLastTextLineIndex > 0)
            {
                mLastTextLineIndex--;
                child = getChild(mLastTextLineIndex);
            }
        }
        return mLastTextLineIndex;
    }

    @Override
    boolean isBindLines()
    {
        // Without the table flag, the table still counts as bound unless some row that is not
        // bound to its next row has a sibling found by getNextSameClassSibling.
        if (mBindLines)
            return true;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChild(i);
            if (!(child instanceof TableRowView))
                continue;

            TableRowView viewChild = (TableRowView) child;
            if (viewChild.isBindWithNext())
                continue;

            if (getNextSameClassSibling(child) != null)
            {
                return false;
            }
        }

        return true;
    }

    public int getFooterRowsHeight()
    {
        return mFooterRowsHeight;
    }

    @Override
    public int getFooterHeight(FormattedState formattedState)
    {
        // For tables the footer height is just the notes height of the children.
        return getNotesHeight(formattedState);
    }

    @Override
    public int getNotesHeight(FormattedState formattedState)
    {
        // Sums the notes height of each NoteContainer child, and gives 0 when the state has no
        // notes.
        int notesHeight = 0;
        
        if (formattedState.hasNotes())
        {
	        for (int i = 0; i < getChildCount(); i++)
	        {
	        	View child = getChild(i);
	
	        	if (child instanceof NoteContainer)
	          	  notesHeight += ((NoteContainer)child).getNotesHeight(formattedState);        		
	        }
        }
        
        return notesHeight;
    }
    
    @Override
    public void propagateNotes(DocumentSectionView parent, HeightCounter hc, FormattedState formattedState)
    {
    	// Passes the parent section and height counter on to each child that can hold notes, and
    	// does nothing when the state has no notes.
    	if (formattedState.hasNotes())
    	{
            for (int i = 0; i < getChildCount(); i++)
            {
            	View child = getChild(i);
        		if (child instanceof NoteContainer)        		
            		((NoteContainer)child).propagateNotes(parent, hc, formattedState);        		
            }
    	}
    }       
  
    @Override
    public void releaseNoteViews(FormattedState formattedState)
    {
    	// Releases note views in each NoteContainer child, and only when the state has notes.
    	if (formattedState.hasNotes())
    	{
            for (int i = 0; i < getChildCount(); i++)
            {
            	View child = getChild(i);
        		if (child instanceof NoteContainer)        		
            		((NoteContainer)child).releaseNoteViews(formattedState);
            }
    	}
    }
    
    @Override
    public boolean containsNotes(FormattedState formattedState)
    {
    	// True as soon as any NoteContainer child reports notes; false when the state has no
    	// notes.
    	if (formattedState.hasNotes())
    	{
	    	for (int i = 0; i < getChildCount(); i++)
	        {
	        	View child = getChild(i);
	        	if (child instanceof NoteContainer && ((NoteContainer)child).containsNotes(formattedState))
	    			return true;
	        }
    	}    	
    	return false;
    }    
}
