package de.dorrevia.mtext.editor.device;

/**
 * Interface type for a numeric field.
 */
public interface INumericField extends IEditField
{
}
