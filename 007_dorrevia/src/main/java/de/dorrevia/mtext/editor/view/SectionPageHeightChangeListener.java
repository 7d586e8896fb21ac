/*
 * Callback that receives a section's new page height as an integer.
 */
package de.dorrevia.mtext.editor.view;

public interface SectionPageHeightChangeListener
{
    public void sectionPageHeightChanged(int newHeight);
}
