/*
 * Sized, positioned dialog item whose only extra property is a BorderStyle that can be changed.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.BorderStyle;

public interface IDialogBevel extends IDialogItem, IDialogItemSize
{
  public BorderStyle getStyle();

  public void setStyle(BorderStyle style);
}
