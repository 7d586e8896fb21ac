package de.dorrevia.mtext.editor.device;

public interface IEditField extends IControl, ITextWidget, IChangeNotifierWidget
{
    /**
     * Caps the number of characters typed. When the cap is reached, isFocusNextIfFilled decides
     * whether focus moves on.
     */
    int getMaxLength();
    
    void setMaxLength(int value);
    
    /**
     * If a max length is set and it is reached after user typed some words
     * at an edit field then this controls whether focus should be transferred
     * to the next control.
     * 
     * @return True if focus should be transferred to the next control when
     *         maximum number of characters is reached.
     */
    boolean isFocusNextIfFilled();
    
    /**
     * If a max length is set and it is reached after user typed some words
     * at an edit field then this controls whether focus should be transferred
     * to the next control.
     * 
     * @param value True if focus should be transferred to the next control when
     *         maximum number of characters is reached.
     */
    void setFocusNextIfFilled(boolean value);
}
