/*
 * A left-to-right box whose children are cells. It has a flag marking header or footer rows and a
 * right-to-left check on its direction.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.Map;

public class RowView extends BoxView<CellView>
{
    private boolean mIsHeaderOrFooter;
    
    
    RowView (ParentedView parent)
    {
        super(parent, Direction.LEFT_TO_RIGHT);
    }

    
    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitRowStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitRowEnd (this, currentResult);
    }

    
    public boolean isHeaderOrFooter ()
    {
        return mIsHeaderOrFooter;
    }
    
    
    public void setIsHeaderOrFooter (boolean isHeaderOrFooter)
    {
        mIsHeaderOrFooter = isHeaderOrFooter;
    }

    
    public boolean isRtl()
    {
        return getDirection() == Direction.RIGHT_TO_LEFT;
    }
    
    
    /**
     * When the range covers every child, the left offset is the row width minus the last cell's
     * right edge; other ranges use the base calculation. Example: width 300 with the last cell
     * ending at 280 gives 20.
     */
    protected int getReverseLeftPosition (int from, int to)
    {
        if (from == 0 && to == getChildCount())
        {
            return getWidth() - getChild (to - 1).getMaxX();
        }
        else
        {
            return super.getReverseLeftPosition (from, to);
        }
    }

}
