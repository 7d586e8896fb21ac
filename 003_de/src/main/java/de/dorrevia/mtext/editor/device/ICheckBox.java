package de.dorrevia.mtext.editor.device;

/**
 * Supports true or false states.
 */
public interface ICheckBox extends IButton, IToggleButton
{
}
