package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

/**
 * A <code>ViewVisitor</code> decorator that filters out pages
 */
public class PageFilterViewVisitor extends DelegatingViewVisitor implements ViewVisitor
{
    /**
     * The filter page range used to filter pages
     */
    private final PageRange mPageRange;
    
    /**
     * The current page processed. It is incremented when a page starts
     */
    private int mCurrentPage;
    
    /**
     * Creates a new page filter decorator for the specified delegate using the specified page range
     * @param delegate the delegate
     * @param pageRange the page range to be used
     */
    public PageFilterViewVisitor(ViewVisitor delegate, PageRange pageRange)
    {
        super(delegate);
        mPageRange = pageRange;
    }
    
    @Override
    public ViewVisitorResult visitPageStart(PageView element, Map userData)
    {
        // Page numbers start at 1: the first page start raises the counter from 0 to 1.
        mCurrentPage++;
        // Only pages within the range are passed to the delegate
        if (mPageRange.isValid(mCurrentPage))
        {
            return super.visitPageStart(element, userData);
        }
        // Skip child elements without calling visitor page END method but continue thereafter
        return ViewVisitorResult.SKIP_CHILDREN;
    }
    
    /**
     * Uses the counter set by the matching page start. An end is forwarded only if its start was
     * forwarded.
     */
    @Override
    public ViewVisitorResult visitPageEnd(PageView element, ViewVisitorResult currentResult)
    {
        if (mPageRange.isValid(mCurrentPage))
        {
            return super.visitPageEnd(element, currentResult);
        }
        // Skipped pages continue the traversal without informing the delegate.
        return ViewVisitorResult.CONTINUE;
    }
}
