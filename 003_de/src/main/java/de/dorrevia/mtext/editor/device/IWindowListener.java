/*
 * Callbacks for the open, close, activation and minimise or restore events of a window. Each
 * callback receives the IWindow the event concerns, passed as the parameter e.
 */
package de.dorrevia.mtext.editor.device;

/**
 * In analogy to java.awt.event.WindowListener
 */
public interface IWindowListener
{
    void windowActivated(IWindow e);
    
    void windowClosed(IWindow e);
    
    void windowClosing(IWindow e);
    
    void windowDeactivated(IWindow e);
    
    void windowRestored(IWindow e);
    
    void windowMinimized(IWindow e);
    
    void windowOpened(IWindow e);
}
