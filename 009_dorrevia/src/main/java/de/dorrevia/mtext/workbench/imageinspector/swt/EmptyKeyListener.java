/*
 * Key listener whose press and release callbacks ignore every event; ImageCanvas registers one on
 * itself when constructed.
 */
package de.dorrevia.mtext.workbench.imageinspector.swt;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Does no key handling (but exists)
 */
public class EmptyKeyListener implements KeyListener 
{
    public void keyPressed(KeyEvent event) 
    {
    }

    public void keyReleased(KeyEvent event) 
    {
    }
}
