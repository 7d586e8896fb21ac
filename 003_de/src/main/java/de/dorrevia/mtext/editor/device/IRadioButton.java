package de.dorrevia.mtext.editor.device;

/**
 * Represents a RadioButton, which is assigned to a RadioGroup.
 */
public interface IRadioButton extends IToggleButton, IButton
{
}
