/*
 * Combobox control with a bound variable, list items, size, maximum length, an editable flag and a
 * drop count.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogCombobox extends IDialogVariableItem, IDialogListItems, IDialogItemSize, IDialogMaxLength
{
  public boolean isEditable();

  public void setEditable(boolean editable);

  public int getDropCount();
}
