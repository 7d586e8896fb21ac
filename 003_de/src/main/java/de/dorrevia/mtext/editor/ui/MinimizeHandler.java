/*
 * Toggles a frame between its current size and a remembered size, moving it so the small state is
 * centred over where the large one was. Each click swaps the current and remembered sizes. Only
 * windows whose native control is an AWT Frame are affected.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.IWindow;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

public class MinimizeHandler implements IClickListener
{
    private IWindow mDialogParent;
    /**
     * Starts at 1x1, so the first toggle asks for the smallest size the frame will accept.
     */
    private Dimension mLastSize = new Dimension(1,1);
    private Point mOriginalLocation = null;
    private Point mMinimizedLocation = null;
    private boolean mMinimized;

    /**
     * Create minimize handler for window.
     * @param dialogParent window whose size is switched.
     */
    public MinimizeHandler(IWindow dialogParent)
    {
        mDialogParent = dialogParent;
    }

    /**
     * @see IClickListener
     */
    public void clickPerformed(IWidget sender)
    {
        switchEditorWindowSize();
    }

    private void switchEditorWindowSize()
    {
        if (mDialogParent != null)
        {
            Object dialogParent = mDialogParent.getNativeControl();
            if (dialogParent instanceof Frame)
            {
                Dimension lastSize = ((Frame) dialogParent).getSize();
                ((Frame) dialogParent).setSize(mLastSize);

                // Computed once on the first toggle, using the size the frame actually took. For
                // example, a frame of 800x600 at (100,100) that shrinks to 200x50 gets a minimized
                // location of (400,375).
                if (mOriginalLocation == null)
                {
                    mOriginalLocation = ((Frame)dialogParent).getLocation();
                    Dimension zeroSize = ((Frame) dialogParent).getSize();
                    mMinimizedLocation = new Point(mOriginalLocation.x + (lastSize.width - zeroSize.width) / 2,
                            mOriginalLocation.y + (lastSize.height - zeroSize.height)/2);
                }
                if (mMinimized)
                {
                    ((Frame) dialogParent).setLocation(mOriginalLocation);
                }
                else
                {
                    ((Frame) dialogParent).setLocation(mMinimizedLocation);
                }

                // Stores the size from before this toggle so the next click restores it.
                mLastSize = lastSize;
                mMinimized = !mMinimized;
            }
        }
    }

    /**
     * Does nothing unless the window is currently in the small state.
     */
    public void restoreEditorWindow()
    {
        if (mMinimized)
        {
            switchEditorWindowSize();
        }
    }
}
