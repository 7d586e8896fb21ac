/*
 * List control that combines variable binding, list items and size, and adds no members.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogListbox extends IDialogVariableItem, IDialogListItems, IDialogItemSize
{
}
