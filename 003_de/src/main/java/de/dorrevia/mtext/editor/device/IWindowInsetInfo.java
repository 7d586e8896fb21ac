/*
 * Supplies the four inset distances of a window, one for each edge.
 */
package de.dorrevia.mtext.editor.device;

public interface IWindowInsetInfo
{
    int getLeft();
    
    int getTop();
    
    int getRight();
    
    int getBottom();
}
