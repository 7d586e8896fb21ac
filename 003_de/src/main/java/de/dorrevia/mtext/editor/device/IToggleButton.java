/*
 * Reads and sets the checked state of a two-state button.
 */
package de.dorrevia.mtext.editor.device;

public interface IToggleButton
{
    boolean isChecked();
    
    void setChecked(boolean value);
}
