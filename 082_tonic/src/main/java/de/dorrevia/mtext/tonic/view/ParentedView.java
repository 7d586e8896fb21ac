/*
 * Base for views that sit in a tree under a typed parent. Each view carries a position, size,
 * element id, an activity switch and a cleanup context created on demand. Position and size are
 * Points that stay null until set, and the getters report 0 until then; the maximum X and Y
 * account for content rotation. viewCleanup runs the cleanup context if one exists and then marks
 * the view inactive, as disable does.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.dimension.DimensionMutable;
import de.dorrevia.mtext.tonic.format.helper.FormatterCleanup;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public abstract class ParentedView<P extends ParentedView> extends View
        implements DimensionMutable
{
    /**
     * True from construction and set to false by disable or viewCleanup; nothing in this class
     * sets it back to true.
     */
    private boolean mActivitySwitch;

    private P mParent;
    private Point mPosition;
    private Point mSize;
    private String mElementId;
    private ViewCleanup mCleanupContext;


    ParentedView (P parent)
    {
        mParent = parent;
        mActivitySwitch = true;
    }


    public P getParent ()
    {
        return mParent;
    }


    /**
     * Follows parent links up to the first view that has no parent; returns this view when it has
     * none.
     */
    public View getRoot ()
    {
        ParentedView e = this;
        
        do
        {
            if (e.mParent == null)
            {
                return e;
            }
            e = e.mParent;
        }
        while (true);
    }


    public void setParent (P parent)
    {
        mParent = parent;
    }

    
    public boolean isFirstChild ()
    {
        // The parent must be a ViewCollection for the cast; the match is by identity.
        ViewCollection parent = (ViewCollection) getParent();
        if (parent != null && parent.getFirstChild() == this)
        {
            return true;
        }
        return false;
    }

    
    public boolean isLastChild ()
    {
        ViewCollection parent = (ViewCollection) getParent();
        if (parent != null && parent.getLastChild() == this)
        {
            return true;
        }
        return false;
    }

    
    public int getLeft ()
    {
        return mPosition == null ? 0 : mPosition.getX();
    }


    public int getTop ()
    {
        return mPosition == null ? 0 : mPosition.getY();
    }


    public Point getPosition ()
    {
        return mPosition;
    }


    public int getWidth ()
    {
        return mSize == null ? 0 : mSize.getX();
    }


    public int getHeight ()
    {
        return mSize == null ? 0 : mSize.getY();
    }

    
    public Point getSize ()
    {
        return mSize;
    }
    
    
    /**
     * Right edge after rotation. At CCW_90 the height is the horizontal extent, while CCW_180 and
     * CCW_270 report only the left X. Example: position (10,20) and size (30,40) give 40 unrotated
     * and 50 at CCW_90. It returns 0 until both position and size are set.
     */
    public int getMaxX ()
    {
        if (mSize != null && mPosition != null)
        {
            Rotation rot = ViewPropertiesHandler.getContentRotation (this);
            if (rot != null)
            {
                switch (rot)
                {
                    case CCW_90: return mPosition.getX() + mSize.getY();
                    case CCW_180: return mPosition.getX();
                    case CCW_270: return mPosition.getX();
                    
                    default: break;
                }
            }
            return mSize.getX() + mPosition.getX();
        }
        return 0; 
    }

    
    /**
     * Bottom edge counterpart. CCW_270 adds the width, while CCW_90 and CCW_180 report only the
     * top Y. The same example gives 60 unrotated and 50 at CCW_270.
     */
    public int getMaxY ()
    {
        if (mSize != null && mPosition != null)
        {
            Rotation rot = ViewPropertiesHandler.getContentRotation (this);
            if (rot != null)
            {
                switch (rot)
                {
                    case CCW_90: return mPosition.getY();
                    case CCW_180: return mPosition.getY();
                    case CCW_270: return mPosition.getY() + mSize.getX();
                    
                    default: break;
                }
            }
            return mSize.getY() + mPosition.getY();
        }
        return 0;
    }


    public void setPosition (int x, int y)
    {
        setPosition (Point.valueOf (x, y));
    }


    public void setPosition (Point position)
    {
        mPosition = position;
    }

    
    public void setSize (int width, int height)
    {
        setSize (Point.valueOf (width, height));
    }


    public void setSize (Point size)
    {
        mSize = size;
    }


    /**
     * True only once both position and size have been set to non-null values.
     */
    public boolean isDimensionInitialized ()
    {
        return getPosition() != null && getSize() != null;
    }


    public String getElementId ()
    {
        return mElementId;
    }


    void setElementId (String elementId)
    {
        mElementId = elementId;
    }

    
    /**
     * Runs cleanup only if needCleanupContext created a context earlier, then deactivates the view
     * either way.
     */
    void viewCleanup (ViewFactory viewFactory, FormatterCleanup formatterCleanup)
    {
        if (mCleanupContext != null)
        {
            mCleanupContext.viewCleanup (viewFactory, formatterCleanup);
        }
        mActivitySwitch = false;
    }


    public void disable ()
    {    
        mActivitySwitch = false;
    }
    
    
    public final ViewCleanup getCleanupContext ()
    {
        return mCleanupContext;
    }
    

    /**
     * Creates the context once through createCleanupContext and returns that same one afterwards.
     * While the subclass returns null, the field stays null and each call tries again.
     */
    public final ViewCleanup needCleanupContext ()
    {
        if (mCleanupContext == null)
        {
            mCleanupContext = createCleanupContext();
        }
        return mCleanupContext;
    }


    protected ViewCleanup createCleanupContext()
    {
        return null;
    }


    public boolean matchId (Object givenId)
    {        
        return mElementId != null && mElementId.equals (givenId);
    }
    
    
    public boolean isBox()
    {
        return false;
    }
    
    
    public boolean isActive()
    {
        return mActivitySwitch;
    }
    
    
    public void reverse(int from, int to, BoundariesRegister boundaries)
    {
    }
    
    
    /**
     * False if either view is null. The first view's parent is cast to BoxView. The views count as
     * neighbours only when they share that parent and their child indexes differ by exactly 1, in
     * either order.
     */
    public static boolean neighbours (ParentedView first, ParentedView second)
    {
        if (first == null || second == null)
        {
            return false;
        }
        BoxView parent = (BoxView) first.getParent();
        
        if (parent != null && parent == second.getParent())
        {
            return Math.abs(
                parent.getChildIndex(first) - parent.getChildIndex (second)) == 1; 
        }
        return false;
    }
    
}
