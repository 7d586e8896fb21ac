package de.dorrevia.mtext.editor.device;

/**
 * Represents the device independent part of the relevant GUI framework.
 */
public interface IFramework
{
    void run(IWindow window);
    
    /**
     * Same as run(window), with a flag that controls updating before waiting.
     */
    void run(IWindow window, boolean updateBeforeWaiting);
}
