/*
 * Captioned group whose items are chosen by index, laid out in a settable number of columns, with
 * an adjustable vertical inset.
 */
package de.dorrevia.mtext.editor.device;

public interface IRadioGroup extends IGroupBox, IClickableWidget
{
    IStrings getItems();
    
    int getColumns();
    
    void setColumns(int columns);
    
    int getSelectedIndex();
    
    void setSelectedIndex(int index);
    
    void setVerticalInset(int verticalInset);
    
    int getVerticalInset();
}
