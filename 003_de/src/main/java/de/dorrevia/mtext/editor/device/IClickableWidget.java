package de.dorrevia.mtext.editor.device;

/**
 * Specifies the interface for widgets which can be clicked.
 */
public interface IClickableWidget
{
    /**
     * Clicks the widget from code rather than by user input.
     */
    void click();
    
    void addClickListener(IClickListener clickListener);
    
    void removeClickListener(IClickListener clickListener);
    
    /**
     * Sets the keyboard shortcut, which can be used to click the widget.
     * 
     * @param shortcut A keyboard shortcut. null if this clickable can't be
     * clicked by a keyboard shortcut.
     */
    void setShortcut(Shortcut shortcut);
    
    /**
     * Null when the widget cannot be clicked by a keyboard shortcut.
     */
    Shortcut getShortcut();
}
