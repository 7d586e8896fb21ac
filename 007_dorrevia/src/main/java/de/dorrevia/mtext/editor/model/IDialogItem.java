/*
 * Base contract for a dialog control: an id, a row and column position in dialog units,
 * visibility, two text forms and an attached control object.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogItem
{
  public DialogFieldType getId();

  public DialogUnitValue getColumn();

  public DialogUnitValue getRow();

  public void setRow(DialogUnitValue row);

  public void setColumn(DialogUnitValue column);

  public void setPosition(DialogUnitPoint position);

  public DialogUnitPoint getPosition();

  public boolean isVisible();

  public String getOriginalText();

  public String getText();

  public void setControl(Object control);

  /**
   * These repeat the signatures in IDialogItemSize, so a type extending both needs only one
   * implementation.
   */
  public DialogUnitValue getWidth();

  public DialogUnitValue getHeight();
}
