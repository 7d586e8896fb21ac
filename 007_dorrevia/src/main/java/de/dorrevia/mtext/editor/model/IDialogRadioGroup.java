/*
 * Radio-group control that combines list items, position, size, a bound variable and font. It adds
 * a caption, a column count, a return-index flag and a lookup of a button's index by variant
 * string.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogRadioGroup extends IDialogListItems, IDialogItem, IDialogItemSize, IDialogVariableItem, IDialogFont
{
  public String getCaption();

  public int getColumns();

  public void setColumns(int columns);

  public boolean isReturnIndex();

  public void setReturnIndex(boolean returnIndex);

  public void setCaption(String caption);

  public int getButtonIndex(String variant);
}
