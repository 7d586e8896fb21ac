package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Rectangle;

public abstract class PageViewVisitor extends GenericViewVisitor implements ViewVisitor
{
    /** the start section of the current page */
    protected DocumentSection mPageStartSection;
    /** the current section for the current view */
    private DocumentSection mCurrentSection;
    private int mPageOffset;
    /** the current page width in area units */
    private int mCurrentPageWidth;
    /** the current page height in area units */
    private int mCurrentPageHeight;
    private int mPageCounter = 0;

    /**
     * Calculates the Rectangle at the current position. The position is calculated
     * by the parent and the child views and assumes, that the parent calculates
     * the position before the current view starts the calculation (parents will do 
     * that if the implementation follows the {@link ViewVisitor} contract).
     * 
     * @return the rectangle in area coordinates units. Note, that the area coordinates
     * are different from renderer coordinates but fit exactly together with offset positions.
     */
    public Rectangle calculateViewRec(FormattedView view)
    {
        int left = UnitConvert.viewLengthToArea(view.getAbsLeft());
        int top = UnitConvert.viewLengthToArea(view.getAbsTop()) - UnitConvert.viewLengthToArea(mPageOffset);
        int width = UnitConvert.viewLengthToArea(view.getWidth());
        int height = UnitConvert.viewLengthToArea(view.getHeight());
        return new Rectangle(left, top, width, height);
    }

    @Override
    public ViewVisitorResult handleDocumentSectionStart(DocumentSectionView element)
            throws ViewVisitorException
    {
        DocumentSection section = (DocumentSection)element.getElement();
        if (section.getParent() == null)
        {
            mCurrentSection = section;
            
            if (mPageStartSection == null)
            {
                mPageStartSection = mCurrentSection;
            }
        }
        
        mCurrentPageWidth = UnitConvert.viewLengthToArea(mCurrentSection.getPhysicalPageWidth());
        mCurrentPageHeight = UnitConvert.viewLengthToArea(mCurrentSection.getPhysicalPageHeight());
        
        return super.handleDocumentSectionStart(element);
    }
    
    @Override
    public ViewVisitorResult handlePageBreakEnd(PageBreakView element,
            ViewVisitorResult currentResult) throws ViewVisitorException
    {
        mPageCounter++;
        mPageOffset = element.getAbsBottom();
        mCurrentPageHeight = UnitConvert.viewLengthToArea(mPageStartSection.getPhysicalPageHeight());
        mCurrentPageWidth = UnitConvert.viewLengthToArea(mPageStartSection.getPhysicalPageWidth());
        
        mPageStartSection = mCurrentSection;
        
        return super.handlePageBreakEnd(element, currentResult);
    }

    @Override
    public ViewVisitorResult handleDocumentEnd(DocumentView element,
            ViewVisitorResult currentResult) throws ViewVisitorException
    {
        return super.handleDocumentEnd(element, currentResult);
    }

    @Override
    public ViewVisitorResult handleDocumentStart(DocumentView element)
            throws ViewVisitorException
    {
        return super.handleDocumentStart(element);
    }
    
    /**
     * Returns the width of the current page in area coordinates units.
     * @return the width of the current page in area coordinates units.
     */
    public int getCurrentPageWidth()
    {
        return mCurrentPageWidth;
    }

    /**
     * Returns the height of the current page in area coordinates units. 
     * @return the height of the current page in area coordinates units.
     */
    public int getCurrentPageHeight()
    {
        return mCurrentPageHeight;
    }

    /**
     * Returns the number of page breaks processed so far, starting with 0.
     * @return the number of page breaks processed so far.
     */
    public int getPageCounter()
    {
        return mPageCounter;
    }
    
    public DocumentSection getCurrentSection()
    {
        return mCurrentSection;
    }

    public int getPageOffset()
    {
        return mPageOffset;
    }
    
}
