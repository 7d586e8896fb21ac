package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.format.command.line.AbstractPageNumberCommand;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

/**
 * Computes each of the three page counts for one page view on first read and caches it.
 */
public class SystemScriptablePageCountContext implements SystemScriptable.ISystemScriptablePageCountContext
{
    private final PageView mPageView;
    /**
     * Null means the count is not computed yet, so a computation that yields null is retried on
     * every call.
     */
    private Integer mPageCount;
    private Integer mDocumentPageCount;
    private Integer mLogicalDocumentPageCount;

    public SystemScriptablePageCountContext(PageView pageView)
    {
        mPageView = pageView;
    }

    public Integer getLogigalDocumentPageCount()
    {
        if (mLogicalDocumentPageCount == null)
        {
            initLogicalDocumentPageCount(mPageView);
            // Falls back to the whole-document count when the page's parent is not a DocumentView;
            // that fallback is then cached.
            if (mLogicalDocumentPageCount == null)
                mLogicalDocumentPageCount = getDocumentPageCount();
        }
        return mLogicalDocumentPageCount;
    }

    public Integer getPageCount()
    {
        if (mPageCount == null)
            initPageCount(mPageView);
        return mPageCount;
    }

    public Integer getDocumentPageCount()
    {
        if (mDocumentPageCount == null)
            initDocumentPageCount(mPageView);
        return mDocumentPageCount;
    }

    private void initDocumentPageCount(PageView pageView)
    {
        ParentedView parent = pageView.getParent();
        if (parent instanceof DocumentView)
            mDocumentPageCount = ((DocumentView) parent).getChildCount();
   }

    private void initPageCount(PageView pageView)
    {
        DocumentView documentView = AbstractPageNumberCommand.findDocumentView(pageView);
        PageNumbers current = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
        if (current == null)
            return;
        String sectionId = current.getLogicalSectionId();
        PageNumbers pageNumbers = documentView.getPageNumbers(sectionId, false);
        // The count is the section page number stored in the document view for this page's logical
        // section. It stays null when the document view has none for that section.
        if (pageNumbers != null)
            mPageCount = pageNumbers.getSectionPageNumber();
    }

    private void initLogicalDocumentPageCount(PageView pageView)
    {
        String logicalDocumentId = getLogicalDocumentId(pageView);
        ParentedView parent = pageView.getParent();
        if (parent instanceof DocumentView)
        {
            DocumentView documentView = (DocumentView) parent;
            int pageCount = 0;
            for (int i = 0; i < documentView.getChildCount(); i++)
            {
                PageView childPage = documentView.getChild(i);
                String childPageLogicalDocumentId = getLogicalDocumentId(childPage);
                // Pages match when both lack a logical document id or both ids are equal. With
                // page ids A, A, B, none, a page with A counts 2 and a page with none counts 1.
                if ((logicalDocumentId == null && childPageLogicalDocumentId == null) ||
                    (logicalDocumentId != null && logicalDocumentId.equals(childPageLogicalDocumentId)))
                    pageCount++;
            }
            mLogicalDocumentPageCount = pageCount;
        }
    }

    private String getLogicalDocumentId(PageView pageView)
    {
        String result = null;
        PageNumbers prop = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
        // A page without page-number properties is treated as having no logical document id.
        if (prop != null)
            result = prop.getLogicalDocumentId();
        return result;
    }
}
