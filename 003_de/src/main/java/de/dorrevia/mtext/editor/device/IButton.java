package de.dorrevia.mtext.editor.device;

import java.net.URL;

/**
 * Represents a clickable push-button (not a CheckBox or something similiar!)
 */
public interface IButton extends IControl, ITextWidget, IClickableWidget
{
    /**
     * Returns the mnemonic character (used as a keyboard shortcut associated
     * with the button).
     * 
     * @return The character used (non case sensitive).
     */
    int getMnemonic();
    
    /**
     * Specifies whether a mnemonic was set specifically for the button.
     * 
     * @return True if a mnemonic was set specifically for the button.
     */
    boolean isMnemonicSet();
    
    /**
     * Sets the icon. If null, icon is removed.
     * 
     * @param url URL to image resource or null
     */
    void setIcon(URL url);
}
