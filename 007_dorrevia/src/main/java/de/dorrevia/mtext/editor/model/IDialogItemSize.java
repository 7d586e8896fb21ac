/*
 * Size accessors for a dialog control, either as separate width and height values or as one point.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogItemSize
{
  public DialogUnitValue getWidth();

  public DialogUnitValue getHeight();

  public void setWidth(DialogUnitValue width);

  public void setHeight(DialogUnitValue height);

  public DialogUnitPoint getSize();

  public void setSize(DialogUnitPoint size);
}
