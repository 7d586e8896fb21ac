/*
 * Checkbox control with a bound variable, size and font, a caption, a checked state and separate
 * texts for true and false.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogCheckbox extends IDialogVariableItem, IDialogItemSize, IDialogFont
{
  public String getCaption();

  public String getTrueText();

  public void setTrueText(String trueText);

  public String getFalseText();

  public void setFalseText(String falseText);

  public void setCaption(String caption);

  public boolean isChecked();
}
