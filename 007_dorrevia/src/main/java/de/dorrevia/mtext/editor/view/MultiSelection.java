/*
 * Defines a selection made of an indexed list of selections. Entries can be added by selection, by
 * offset range or by selectable, and can be replaced or removed by index. beginUpdate and
 * endUpdate bracket a batch of changes, and optional metadata can be attached.
 */
package de.dorrevia.mtext.editor.view;

public interface MultiSelection extends Selection {
    public Selection addSelection(Selection selection);
    public Selection addSelection(int startOffset, int length);
    public Selection addSelection(Selectable selectable);
    public Selection addSelection(Selectable selectable, int offsetInView, int length);
    public Selection removeSelection(int index);
    public void setSelection(int index, Selection selection);
    public int getSelectionCount();
    public void setMetadata(MultiSelectionMetadata metadata);
    public MultiSelectionMetadata getMetadata();
    public Selection getSelection(int index);
    public void beginUpdate();
    public void endUpdate();
    public boolean isUpdating();
    public MultiSelection join();
}
