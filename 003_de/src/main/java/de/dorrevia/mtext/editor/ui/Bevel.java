/*
 * Holds a dialog bevel whose row and column go to DialogItem, while width, height and border style
 * stay here and can be changed one by one or, for width and height together, through a
 * DialogUnitPoint.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogBevel;

public class Bevel extends DialogItem implements IDialogBevel {

  private BorderStyle mStyle;
  private DialogUnitValue mWidth;
  private DialogUnitValue mHeight;

  public Bevel(DialogUnitValue row, DialogUnitValue column,
    DialogUnitValue width, DialogUnitValue height, BorderStyle style) {
    super(row, column);
    mWidth = width;
    mHeight = height;
    mStyle = style;
  }

  public DialogUnitValue getWidth() {
    return mWidth;
  }

  public DialogUnitValue getHeight() {
    return mHeight;
  }

  public BorderStyle getStyle() {
    return mStyle;
  }

  /**
   * Fixed type tag that does not depend on any field.
   */
  public DialogFieldType getId() {
    return DialogFieldType.BEVEL;
  }

  /**
   * Returns the empty string.
   *
   * @see IDialogBevel#getOriginalText()
   */
  public String getOriginalText() {
    return "";
  }

  public void setStyle(BorderStyle style) {
    mStyle = style;
  }

  public void setWidth(DialogUnitValue width) {
    mWidth = width;
  }

  public void setHeight(DialogUnitValue height) {
    mHeight = height;
  }

  /**
   * A new point is built on each call from the current width and height.
   */
  public DialogUnitPoint getSize() {
    return new DialogUnitPoint(getWidth(), getHeight());
  }

  /**
   * X becomes the width and Y the height; size must not be null, since both getters are called on
   * it.
   */
  public void setSize(DialogUnitPoint size) {
    setWidth(size.getX());
    setHeight(size.getY());
  }
}
