/*
 * Callback told which control changed its font, with the old and new font.
 */
package de.dorrevia.mtext.editor.device;

/**
 * Used within IControl.addFontChangeListener.
 */
public interface IFontChangeListener
{
    void fontChanged(IControl fontChangedControl, DialogFont oldFont, DialogFont newFont);
}
