package de.dorrevia.mtext.editor.device;

/**
 * Specifies the base interface for all widgets
 * Provides the disposing functionality 
 */
public interface IWidget
{
    /** The edges a control can be laid out by (the edges of IFormLayout). */
    int ALIGN_LOC_TOP = IFormLayout.TOP;
    int ALIGN_LOC_LEFT = IFormLayout.LEFT;
    int ALIGN_LOC_BOTTOM = IFormLayout.BOTTOM;
    int ALIGN_LOC_RIGHT = IFormLayout.RIGHT;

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
