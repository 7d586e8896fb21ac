package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.view.PageView;

/**
 * Special context that keeps track whether the page numbers were really accessed.
 */
public class SystemScriptablePageNumberAccessContext extends SystemScriptablePageNumberContext
{
    /**
     * Set by any of the three number getters, even when the returned number is null; cleared only
     * by reset.
     */
    private boolean mUsed = false;

    public SystemScriptablePageNumberAccessContext(PageView pageView)
    {
        super(pageView);
    }

    @Override
    public Integer getPageNumber()
    {
        mUsed = true;
        return super.getPageNumber();
    }

    @Override
    public Integer getDocumentPageNumber()
    {
        mUsed = true;
        return super.getDocumentPageNumber();
    }

    @Override
    public Integer getLogicalDocumentPageNumber()
    {
        mUsed = true;
        return super.getLogicalDocumentPageNumber();
    }

    public boolean isUsed()
    {
        return mUsed;
    }

    public void reset()
    {
        mUsed = false;
    }
}
