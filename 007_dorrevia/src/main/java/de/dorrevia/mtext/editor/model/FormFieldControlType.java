package de.dorrevia.mtext.editor.model;

/**
 * The kind of a form field (interactive control) of a document.
 */
public enum FormFieldControlType
{
    TEXTFIELD, CHECKBOX, RADIOBUTTON, COMBOBOX, BUTTON, RADIOGROUP, SIGNATURE, CONTAINER_START, CONTAINER_END
}
