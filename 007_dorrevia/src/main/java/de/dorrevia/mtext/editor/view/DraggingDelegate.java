/*
 * Tracks a drag for a Dragable view. startDrag records the start point, and drag repaints the view
 * both before and after storing the new point, so the old and new positions are redrawn. The
 * difference getters give the offset of the current point from the start.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;

class DraggingDelegate
{
    final Dragable mView;
    
    Point mInitialPosition;
    
    int mCurrentX;
    
    int mCurrentY;
    
    DraggingDelegate( Dragable view )
    {
        mView = view;
    }

    void startDrag( int x, int y, int deviceStartX, int deviceStartY, Device clipDevice )
    {
        mCurrentX = x;
        mCurrentY = y;

        mInitialPosition = new Point( x, y );
        
        mView.repaint( mView.getAbsLeft(), mView.getAbsTop(), deviceStartX, deviceStartY, clipDevice );
    }
    
    void finishDrag( int x, int y, int deviceStartX, int deviceStartY, Device clipDevice )
    {
    }

    public void drag( int x, int y, int deviceStartX, int deviceStartY, Device clipDevice )
    {       
        mView.repaint( mView.getAbsLeft(), mView.getAbsTop(), deviceStartX, deviceStartY, clipDevice );

        mCurrentX = x;
        mCurrentY = y;
        
        mView.repaint( mView.getAbsLeft(), mView.getAbsTop(), deviceStartX, deviceStartY, clipDevice );
    }

    /**
     * Requires startDrag first, since mInitialPosition is null before it. For example, a start at
     * (10, 20) and a current point of (35, 15) give X 25 and Y -5.
     */
    int getDifferenceX()
    {
        return mCurrentX - mInitialPosition.getX();
    }

    int getDifferenceLeft()
    {
        return getDifferenceX();
    }

    int getDifferenceY()
    {
        return mCurrentY - mInitialPosition.getY();
    }

    int getDifferenceTop()
    {
        return getDifferenceY();
    }
}
