/*
 * Multi-line variable control with size, a line limit that can be set, access to each line and a
 * per-line variable flag.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogMemo extends IDialogItem, IDialogItemSize, IDialogVariableItem
{
  public int getMaxLines();

  public void setMaxLines(int maxLines);

  public String getLine(int i);

  public boolean isVariablePerLine();
}
