package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.PageFooterInstance;
import de.dorrevia.mtext.editor.model.PageHeaderInstance;

/**
 * Represents a header or footer instance bound to a page.
 *
 */
public class HeaderInstanceView extends AbstractHeaderInstanceView
{
    /**
     * Same object as handed to the base class, kept with its own type so isHeader and isFooter can
     * test it.
     */
    AbstractPageHeaderInstance mInstance;
    // affects PAGE_NUMBER content fields in this header/footer only
    boolean mPageNumberStartBegining = true;
    
    /**
     * Creates a new instance of header view.
     * @param parent the parent view.
     * @param instance the header/footer instance.
     */
    public HeaderInstanceView(FormattedView parent, AbstractPageHeaderInstance instance)
    {
        super(parent, instance);
        mInstance = instance;
    }
    
    /**
     * Not the opposite of isHeader: an instance that is neither a PageHeaderInstance nor a
     * PageFooterInstance makes both return false.
     */
    public boolean isFooter()
    {
        return mInstance instanceof PageFooterInstance;
    }

    public boolean isHeader()
    {
        return mInstance instanceof PageHeaderInstance;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setPosition(FormattedState state, int left, int top, int pageTop)
    {
        super.setPosition(state, left, top, pageTop);
    }

    /** {@inheritDoc} */
    @Override
    int getSpaceBefore()
    {
        // space before is only used for footers
        if (isFooter())
        {
            // Only the paragraph view directly before this footer counts, and only if its
            // space-after was explicitly overwritten; otherwise the footer starts with no gap.
            ParagraphView pv = (ParagraphView) getParent().getPrevSibling(this, ParagraphView.class, false);
            if (pv != null && pv.isSpaceAfterOverwritten())
                return pv.getParagraph().getSpaceAfter();
        }
        return 0;
    }

    @Override
    ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
    {
        return handler.handleHeaderInstanceViewStart(this);
    }

    @Override
    ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException
    {
        return handler.handleHeaderInstanceViewEnd(this, currentResult);
    }

    /** {@inheritDoc} */
    @Override
    void finishReformat(FormattedState state, ReformatData reformatData)
    {
        super.finishReformat(state, reformatData);
        // Set after the base reformat has run, so header or footer content never leaves the page
        // marked as holding text.
        state.setPageContainsText(false);
    }

    /**
     * @return true if PAGE_NUMBER field numbering of this header/footer starts from the beginning.
     */
    public boolean isPageNumberStartBegining()
    {
        return mPageNumberStartBegining;
    }

    /**
     * Sets if numbering of PAGE_NUMBER fields of this header/footer
     * may continue from previous page instance or shall start with 1.
     * 
     * This is true by default.
     */
    public void setPageNumberStartBegining(boolean pageNumberStartBegining)
    {
        mPageNumberStartBegining = pageNumberStartBegining;
    }
}
