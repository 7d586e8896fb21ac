/*
 * Text label control with a font, a caption that can be set, a rotation value and a focus-control
 * variable name.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogLabel extends IDialogItem, IDialogFont
{
  public String getCaption();

  public void setCaption(String caption);

  public int getRotation();

  public VariableName getFocusControl();

  public void setFocusControl(VariableName focusControl);
}
