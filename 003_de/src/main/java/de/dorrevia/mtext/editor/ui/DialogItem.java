/*
 * Base for dialog items: it keeps a row and a column, a visibility flag that starts as true, and
 * the control shown for the item. isModified compares the control's current text with the original
 * text, unless the always-modified flag forces the result to true.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.ITextWidget;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogItem;

public abstract class DialogItem implements IDialogItem {

   private DialogUnitValue mRow;

   private DialogUnitValue mColumn;

   private boolean mAlwaysModified;

   IControl mControl;

   private boolean mVisible;

   public DialogItem(DialogUnitValue row, DialogUnitValue column) {

      setRow(row);
      setColumn(column);

      mVisible = true;
   }

   @Override
   public DialogUnitValue getColumn() {

      return mColumn;
   }

   @Override
   public DialogUnitValue getRow() {
      return mRow;
   }

   void setControl(IControl control) {

      this.mControl = control;
   }

   @Override
   public void setControl(Object control) {
      // The object must be an IControl; anything else fails with a ClassCastException.
      setControl((IControl) control);
   }

   IControl getControl() {

      return mControl;
   }

   @Override
   public String getText() {

      return getOriginalText();
   }

   /**
    * Reads text only from ITextWidget controls; any other control, or no control, gives "". Null
    * or whitespace-only text also gives "", but other text is returned untrimmed, so " a " stays "
    * a ".
    */
   String getControlText() {
      String result;
      if (mControl instanceof ITextWidget) {
         result = ((ITextWidget) mControl).getText();
         if (result == null) {
            return "";
         }
         else {
            String trimmed = result.trim();
            if (trimmed.length() == 0) {
               return "";
            }
            else {
               return result;
            }
         }

      }

      return "";
   }

   void setControlText(String value) {

      // Controls that are not text widgets are left unchanged.
      if (mControl instanceof ITextWidget) {
         ((ITextWidget) mControl).setText(value, true);
      }
   }

   boolean isModified() {

      // Compares the untrimmed control text, so spaces added around a value count as a change,
      // while whitespace-only input counts as empty.
      if (mAlwaysModified || !getControlText().equals(getOriginalText())) {
         return true;
      }
      else {
         return false;
      }
   }

   public boolean isAlwaysModified() {
      return mAlwaysModified;
   }

   void setAlwaysModified(boolean value) {

      this.mAlwaysModified = value;
   }

   void setVisible(boolean value) {

      this.mVisible = value;
   }

   @Override
   public boolean isVisible() {

      return mVisible;
   }

   @Override
   public void setRow(DialogUnitValue row) {
      this.mRow = row;
   }

   @Override
   public void setColumn(DialogUnitValue column) {
      this.mColumn = column;
   }

   @Override
   public DialogUnitPoint getPosition() {
      // Column is x and row is y, the reverse of the constructor's argument order.
      return new DialogUnitPoint(mColumn, mRow);
   }

   @Override
   public void setPosition(DialogUnitPoint position) {

      setColumn(position.getX());
      setRow(position.getY());
   }
}
