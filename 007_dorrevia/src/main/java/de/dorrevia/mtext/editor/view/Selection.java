package de.dorrevia.mtext.editor.view;

/**
 * The Selection interface represents the selected area inside a document object.
 *
 */
public interface Selection {

    public int getStart();
    public int getEnd();
    public Selectable getSelectedObject();
	public boolean isEmpty();
	public boolean isMultiple();
	
	public void clearSelection();
    public Object clone();
}
