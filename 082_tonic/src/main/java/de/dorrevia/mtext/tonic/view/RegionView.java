/*
 * A box for a page region with an index fixed at construction, which PageView uses to order
 * regions. Visitors go to the region callbacks.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.Map;

public class RegionView extends BoxView
{
    private int mIndex;


    public RegionView (ParentedView parent, int index)
    {
        super(parent);
        mIndex = index;
    }


    protected ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitRegionStart (this, userData);
    }


    protected ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitRegionEnd (this, currentResult);
    }


    protected int getIndex ()
    {
        return mIndex;
    }

}
