package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.PageSide;

public class PageSideProcessor
{
    // the page side that is used for last section start.
    // normally, this is null. Only after a document section
    // start, this value will be set unsetted again in "next page" and a segment start.
    private PageSide mSectionNextPageSide = null;
    private PageSide mCurrentPageSide = null;
    private DuplexMode mDuplexMode = DuplexMode.SIMPLEX;
    
    public void processSectionStart(DocumentSection section)
    {
        if (section.getDuplexMode() != null)
            mDuplexMode = section.getDuplexMode();
        
        if (mCurrentPageSide == null)
        {
            mCurrentPageSide = section.getPageSide();
            if (mCurrentPageSide == null)
                mCurrentPageSide = PageSide.FRONT;
        }
        else if (section.getPageSide() != null)
            mSectionNextPageSide = section.getPageSide();
    }
    
    public void processNextPage()
    {
        if (mSectionNextPageSide != null)
        {
            mCurrentPageSide = mSectionNextPageSide;
            mSectionNextPageSide = null;
        }
        else if (DuplexMode.isSemiDuplex(mDuplexMode))
        {
            mCurrentPageSide = PageSide.FRONT;
        }
        else if (PageSide.FRONT.equals(mCurrentPageSide))
        {
            mCurrentPageSide = PageSide.BACK;
        }
        else
        {
            mCurrentPageSide = PageSide.FRONT;
        }
    }
    
    public boolean isNextPageEmptyBackPage()
    {
        return isNextPageEmptyBackPage(false);
    }
    
    public boolean isNextPageEmptyBackPage(boolean lastPage)
    {
        if (DuplexMode.SIMPLEX.equals(mDuplexMode))
            return false;
        
        boolean result = false;
        if (lastPage)
        {
            // on last page we have to check whether current page is front page or not.
            result = PageSide.FRONT.equals(mCurrentPageSide);
        }
        else if (DuplexMode.isSemiDuplex(mDuplexMode))
            result = PageSide.FRONT.equals(mCurrentPageSide) && !PageSide.BACK.equals(mSectionNextPageSide); 
        else
            result = PageSide.FRONT.equals(mCurrentPageSide) && PageSide.FRONT.equals(mSectionNextPageSide);
        return result;
    }

}
