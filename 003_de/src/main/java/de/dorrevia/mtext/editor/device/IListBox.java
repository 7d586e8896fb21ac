/*
 * List control with an item list, a selected index and selected text, and a selection mode chosen
 * from the three constants below.
 */
package de.dorrevia.mtext.editor.device;

public interface IListBox extends IControl, ITextWidget, IChangeNotifierWidget,
    IClickableWidget
{
    final int SINGLE_SELECTION = 0;
    final int SINGLE_INTERVAL_SELECTION = 1;
    final int MULTIPLE_INTERVAL_SELECTION = 2;
    
    IStrings getItems();
    
    int getSelectedIndex();
    
    void setSelectedIndex(int index);
    
    String getSelectedText();
    
    /**
     * Expects SINGLE_SELECTION, SINGLE_INTERVAL_SELECTION or MULTIPLE_INTERVAL_SELECTION.
     */
    void setSelectionMode(int selectionModel);
    
    int getSelectionMode();
}
