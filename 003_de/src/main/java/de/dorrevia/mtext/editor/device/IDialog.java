package de.dorrevia.mtext.editor.device;

/**
 * This interface represents a modal or modeless dialog which contains widgets.
 */
public interface IDialog extends IWindow
{
    /** Button and result codes; a dialog shows the buttons whose bits are set. */
    int OK = 1;
    int YES = 2;
    int ALL = 4;
    int NO = 8;
    int ABORT = 16;
    int RETRY = 32;
    int IGNORE = 64;
    int CANCEL = 128;

    /**
     * Resizable and modal are independent flags, each with its own getter and setter.
     */
    boolean isResizable();
    
    /**
     * @param resizeable Set to true, if the dialog can be resized.
     */
    void setResizable(boolean resizeable);
    
    boolean isModal();
    
    /**
     * @param modal Set to true, if this dialog should be modal.
     */
    void setModal(boolean modal);
    
    /**
     * Applies the global dialog configuration.
     */
    void applyDialogConfiguration();
    
    /**
     * Applies the global dialog configuration.
     * 
     * @param axisAnchorControl The control to use for positioning the dialog
     * area.
     */
    void applyDialogConfiguration(IControl axisAnchorControl);
    
    /**
     * Tells whether the global dialog configuration has been applied. The content size set below
     * excludes margins and the menu bar, so it differs from getWidth and getHeight.
     */
    boolean isDialogConfigurationApplied();
    
    /**
     * Sets the width of the complete inner panel of the dialog.
     * 
     * @param width The new width
     */
    void setContentWidth(int width);
    
    /**
     * Sets the height of the complete inner panel of the dialog.
     * 
     * @param height The new height
     */
    void setContentHeight(int height);
    
    /**
     * @return The height of the complete inner panel of the dialog (without
     * margins, menu bar etc.)
     */
    int getContentHeight();
    
    /**
     * @return The width of the complete inner panel of the dialog (without
     * margins, menu bar etc.)
     */
    int getContentWidth();
}
