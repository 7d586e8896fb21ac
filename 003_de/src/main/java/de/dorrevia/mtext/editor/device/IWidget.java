package de.dorrevia.mtext.editor.device;

/**
 * Specifies the base interface for all widgets
 * Provides the disposing functionality 
 */
public interface IWidget
{
    /**
     * Returns the containing composite. dispose also disposes the children.
     */
    IComposite getParent();
    
    /**
     * Disposes the widget and sub childs. After calling dispose, isDisposed()
     * should return true.
     */
    void dispose();
    
    /**
     * Returns true if this widget has already been disposed.
     */
    boolean isDisposed();
}
