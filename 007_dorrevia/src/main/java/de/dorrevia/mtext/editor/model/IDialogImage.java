/*
 * Positioned, sized image control with a file name and a stretched flag.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogImage extends IDialogItem, IDialogItemSize
{
  public boolean isStretched();

  public void setStretched(boolean stretched);

  public String getFileName();

  public void setFileName(String fileName);
}
