package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.view.PageView;

/**
 * Special context that keeps track whether the page counts were really accessed.
 */
public class SystemScriptablePageCountAccessContext extends SystemScriptablePageCountContext
{
    /**
     * Set by any of the three count getters, even when the returned count is null; cleared only by
     * reset.
     */
    private boolean mUsed = false;

    public SystemScriptablePageCountAccessContext(PageView pageView)
    {
        super(pageView);
    }

    @Override
    public Integer getPageCount()
    {
        mUsed = true;
        return super.getPageCount();
    }

    @Override
    public Integer getDocumentPageCount()
    {
        mUsed = true;
        return super.getDocumentPageCount();
    }

    @Override
    public Integer getLogigalDocumentPageCount()
    {
        mUsed = true;
        return super.getLogigalDocumentPageCount();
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
