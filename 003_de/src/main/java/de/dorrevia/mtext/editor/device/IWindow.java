package de.dorrevia.mtext.editor.device;

/**
 * A top-level composite with a caption, initial focus, default and cancel clickables, shortcuts
 * and window listeners.
 */
public interface IWindow extends IComposite
{
    /**
     * Sets the dialog caption
     */
    void setCaption(String value);
    
    String getCaption();
    
    /**
     * Closes the dialog
     */
    void close();
    
    /**
     * Defines the initial focus for the dialog
     */
    void setInitialFocus(IControl initialFocus);
    
    /**
     * The control set by setInitialFocus. getFocusedControl instead reports where focus is now.
     */
    IControl getInitialFocus();
    
    /**
     * Defines the default clickable (that is the one being clicked if Return
     * is pressed) for the dialog
     */
    void setDefaultClickable(IClickableWidget clickable);
    
    /**
     * Returns the default clickable (that is the one being clicked if Return is
     * pressed) for the dialog
     */
    IClickableWidget getDefaultClickable();
    
    /**
     * Defines the cancel clickable (that is the one being clicked if Escape is
     * pressed) for the dialog
     */
    void setCancelClickable(IClickableWidget clickable);
    
    /**
     * Returns the cancel clickable (that is the one being clicked if Escape is
     * pressed) for the dialog
     */
    IClickableWidget getCancelClickable();
    
    /**
     * Packs the dialog.
     */
    void pack();
    
    /**
     * Adds a shortcut for this page.
     *   
     * @param shortcut A shortcut.
     * @param shortcutListener A listener which is notified if the short cut
     * was typed by the user.
     */
    void addShortcut(Shortcut shortcut, IShortcutListener shortcutListener);
    
    /**
     * Removes a shortcut for this page
     * 
     * @param shortcut A shortcut.
     */
    void removeShortcut(Shortcut shortcut);
    
    /**
     * Adds a listener for window events.
     * 
     * @param windowListener The listener which will be notified for events
     */
    void addWindowListener(IWindowListener windowListener);
    
    /**
     * Counterpart of addWindowListener.
     */
    void removeWindowListener(IWindowListener windowListener);
    
    /**
     * Returns the focus traversal policy to be used.
     */
    FocusTraversalPolicy getFocusTraversalPolicy();
    
    /**
     * Sets the focus traversal policy to be used.
     */
    void setFocusTraversalPolicy(FocusTraversalPolicy focusTraversalPolicy);
    
    /**
     * Returns the control which has the focus.
     * 
     * @return The control with the focus.
     */
    IControl getFocusedControl();
    
    /**
     * The inset info supplies the left, top, right and bottom values for the window.
     */
    void setWindowInsetInfo(IWindowInsetInfo windowInsetInfo);
    
    IWindowInsetInfo getWindowInsetInfo();
    
    /**
     * Only reports the maximized state. This interface has no setter for it.
     */
    boolean isMaximized();
}
