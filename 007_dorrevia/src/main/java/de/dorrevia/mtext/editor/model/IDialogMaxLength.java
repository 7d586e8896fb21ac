/*
 * Gets and sets a maximum length as an int.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogMaxLength
{
  public int getMaxLength();

  public void setMaxLength(int maxLength);
}
