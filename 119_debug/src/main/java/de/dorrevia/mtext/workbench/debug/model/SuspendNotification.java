package de.dorrevia.mtext.workbench.debug.model;

/**
 * Callback for suspend and resume changes of a debug process.
 */
public interface SuspendNotification
{

    /**
     * Called when the process is suspended.
     */
    void suspended();

    /**
     * Called when the process is resumed.
     */
    void resumed();

}
