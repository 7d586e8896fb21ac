package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Rectangle;

public interface Region
{
    public void columnBreak();
    public void pageBreak();
    public void cutRectangle(Rectangle rec);
    public Rectangle getCurrentRectangle();
    public Rectangle getNextRectangle();
    public void invalidate(Rectangle rec);
    
    /**
     * Updates the position from which the next layout process will start.
     * This will only be done, if the new position is behind the current
     * layouting position.
     * @param top the top position from which the next layouting process will start.
     */
    public void updatePosition(int top);
}
