package de.dorrevia.mtext.editor.device;

/**
 * A combo box with an item list. Max length and focus-next apply only while the box is editable.
 */
public interface IComboBox extends IControl, ITextWidget, IChangeNotifierWidget
{
    IStrings getItems();
    
    boolean isEditable();
    
    void setEditable(boolean value);
    
    int getMaxLength();
    
    void setMaxLength(int value);
    
    /**
     * Drop count is a separate setting from the items, max length and editability.
     */
    int getDropCount();
    
    void setDropCount(int value);
    
    /**
     * If a max length is set and it is reached after user typed some words
     * at a combo box which is set editable, then this controls whether focus
     * should be transferred to the next control.
     * 
     * @return True if focus should be transferred to the next control when
     *         maximum number of characters is reached.
     */
    boolean isFocusNextIfFilled();
    
    /**
     * If a max length is set and it is reached after user typed some words
     * at a combo box which is set editable, then this controls whether focus
     * should be transferred to the next control.
     * 
     * @param value True if focus should be transferred to the next control when
     *         maximum number of characters is reached.
     */
    void setFocusNextIfFilled(boolean value);
}
