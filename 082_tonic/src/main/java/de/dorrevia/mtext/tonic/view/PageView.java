/*
 * A box for one page whose region children are kept ordered by region index. Visitors go to the
 * page callbacks, and getRegions filters out the region children. addRegion inserts a new region
 * before the first region whose index is higher or unset.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageView extends BoxView<BoxView>
{
    PageView (ParentedView parent)
    {
        super(parent);
    }


    protected PropertyValues createProperties ()
    {
        return new PropertyValues(16, 0.8f);
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitPageStart (this, userData);
    }

    
    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitPageEnd (this, currentResult);
    }

    
    public List<RegionView> getRegions ()
    {
        List<RegionView> result = new ArrayList<RegionView>();
        for (Object child : getChildren())
        {
            if (child instanceof RegionView)
            {
                result.add((RegionView) child);
            }
        }
        return result;
    }


    /**
     * A regionIndex of -1 appends at the end. Otherwise the region goes before the first region
     * with a higher index or index -1. i counts all children, not only regions, so insertion uses
     * the raw child position. Example: with regions 0 and 2, index 1 is inserted before 2.
     */
    public void addRegion (int regionIndex, RegionView region)
    {
        int i = 0;
        for (Object child : getChildren())
        {
            if (child instanceof RegionView)
            {
                RegionView regionView = (RegionView) child;
                if (regionIndex != -1 && (regionIndex < regionView.getIndex() || regionView.getIndex() == -1))
                {
                    addChild(i, region);
                    return;
                }
            }
            i++;
        }
        addChild(region);
    }

    
	protected String toString (String indent)
    {
        return indent + "------------------- Page -----------------\r\n" +
            super.toString (indent);
    }

}
