/*
 * Variable-bound input control with size and maximum length, plus ImgEditFieldAttributes that can
 * be replaced.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogEditField extends IDialogVariableItem, IDialogItemSize, IDialogMaxLength
{
  public ImgEditFieldAttributes getAttributes();

  public void setAttributes(ImgEditFieldAttributes attr);
}
