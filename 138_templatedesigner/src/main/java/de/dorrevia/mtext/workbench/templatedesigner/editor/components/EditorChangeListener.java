/*
 * Callback for object property edits and for switches of the details editor.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

public interface EditorChangeListener
{
    public void objectPropertyChanged();
    public void detailsEditorChanged(AbstractEditorComposite detailmask);
}
