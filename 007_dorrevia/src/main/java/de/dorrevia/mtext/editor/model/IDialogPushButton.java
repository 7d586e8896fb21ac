/*
 * Button control with size, a caption and key code that can both be set, and a read-only flag.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogPushButton extends IDialogItem, IDialogItemSize
{
  public String getCaption();

  public int getKeyCode();

  public void setCaption(String caption);

  public void setKeyCode(int keyCode);

  public boolean isReadOnly();
}
