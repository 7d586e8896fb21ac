package de.dorrevia.mtext.editor.device;

/**
 * Supports three states for the check box (checked true, checked false and
 * dimmed).
 */
public interface IThreeStateCheckBox extends IButton, IToggleButton
{
    /**
     * CheckBoxState covers the third, dimmed state that isChecked alone cannot express.
     */
    CheckBoxState getState();
    
    void setState(CheckBoxState value);
}
