package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

public class SystemScriptablePageNumberContext implements SystemScriptable.ISystemScriptablePageNumberContext
{
    private PageNumbers mPageNumber = null;

    public SystemScriptablePageNumberContext(PageView pageView)
    {
        // The property is looked up once here; a null page view leaves all three numbers null.
        fillContext(pageView);
    }

    private void fillContext(PageView pageView)
    {
        if (pageView != null)
            mPageNumber =  pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
    }

    /**
     * Returns the child itself if it is a page view, otherwise its nearest page-view ancestor.
     * Returns null for a null child or when no ancestor is a page view.
     */
    public static PageView getPageView(ParentedView child)
    {
        if (child == null)
            return null;

        ParentedView view = child;
        while (!(view instanceof PageView))
        {
            view = view.getParent();
            if (view == null)
                return null;
        }
        return (PageView) view;
    }

    public Integer getPageNumber()
    {
        return mPageNumber == null ? null : mPageNumber.getSectionPageNumber();
    }

    public Integer getDocumentPageNumber()
    {
        return mPageNumber == null ? null : mPageNumber.getDocumentPageNumber();
    }

    public Integer getLogicalDocumentPageNumber()
    {
        return mPageNumber == null ? null : mPageNumber.getLogicalDocumentPageNumber();
    }
}
