package de.dorrevia.mtext.editor.util;

/**
 * Secondary event loop, like java.awt.SecondaryLoop but without return values.
 *
 */
public interface SecondaryLoop {
    /**
     * Ends the loop blocked in enter.
     */
    public void exit();

    /**
     * Blocks until exit is called.
     */
    public void enter();
}
