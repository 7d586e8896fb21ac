package de.dorrevia.mtext.editor.device;

/**
 * This interface is used for IControl interface and its sub-interfaces and
 * will be used for notifications about focus gain/loss.
 */
public interface IFocusListener
{
    /**
     * Notifies that a control has gained focus.
     */
    void focusGained(IControl control);
    
    /**
     * Notifies that a control has lost focus.
     */
    void focusLost(IControl control);
}
