/*
 * Gets and sets a control's font as an integer index.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogFont
{
  public int getFontIndex();

  public void setFontIndex(int fontIndex);
}
