/*
 * A left-to-right box for one line of formatted content. Visitors go to the line callbacks, and
 * the cleanup context it supplies is line-specific. Helpers find the nearest content sibling of a
 * child and the numbering child. Vertical stretching does nothing for lines.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LineView extends BoxView
{
    LineView (ParentedView parent)
    {
        super(parent, Direction.LEFT_TO_RIGHT);
    }

	
	public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitLineStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitLineEnd (this, currentResult);
    }


    public ViewCleanup createCleanupContext()
    {
        return new ViewCleanup.LineViewCleanup();
    }
    
    
    /**
     * Searches outward from the child, checking one step left and then one step right at each
     * distance, and returns the first ContentView. It returns null once both sides run out.
     * Example: index 2 of 4 checks 1, 3, then 0; at i=3 neither side remains, so the result is
     * null.
     */
    public ContentView getSiblingContentView (ParentedView child)
    {
        int index = getChildIndex(child);
        int count = getChildCount();
        
        for (int i=1;; i++)
        {
            if (index >= i)
            {
                child = getChild(index - i);
                if (child instanceof ContentView)
                {
                    return (ContentView) child;
                }
            }
            if ((index + i) < count)
            {
                child = getChild (index + i);
                if (child instanceof ContentView)
                {
                    return (ContentView) child;
                }
            }
            else if (index < i)
            {
                return null;
            }
        }
    }


    /**
     * Returns the first NumberingView child, or null if there is none.
     */
    public NumberingView getNumberingView ()
    {
        for (Object view : getChildren())
        {
            if (view instanceof NumberingView)
            {
                return (NumberingView) view;
            }
        }
        
        return null;
    }


    public void stretchChildrenVertically (Set stretchedViews, int diff, HashMap images) {}


    public boolean isRtl()
    {
        return getDirection() == Direction.RIGHT_TO_LEFT;
    }

}
