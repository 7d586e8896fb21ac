/*
 * Contract for views that can be selected, report their document offset range and supply a drag
 * handler.
 */
package de.dorrevia.mtext.editor.view;

public interface Selectable
{
    public boolean isSelected();
    public void setSelected(boolean selected);
    public int getDocumentStartOffset();
    public int getDocumentEndOffset();
    public boolean isDisposed();

    public Dragable getDragable(int containerStartX, int containerStartY);
    public boolean isSelectBeforeDrag();
}
