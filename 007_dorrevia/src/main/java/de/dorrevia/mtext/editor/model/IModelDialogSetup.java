/*
 * Declares getters only for a dialog definition: caption, description, colors, fonts, image,
 * message, margins and focus variable, plus indexed item access through getItemCount and getItem.
 * getLabelSize measures text in a given font, and getDefinedFont takes a font id with a default
 * font.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;

public interface IModelDialogSetup
{
   Color getColor();
   int getItemCount();
   IDialogItem getItem(int index);
   String getCaption();
   Point getLabelSize(DialogFont font, String text);
   DialogUnitValue getTop();
   DialogUnitValue getRight();
   DialogUnitValue getBottom();
   DialogFont getDefinedFont(int id, DialogFont defFont);
   Color getDefinedFontColor(int id);
   String getDescription();
   String getImagePath();
   ImagePosition getImagePosition();
   Color getMessageColor();
   String getMessage();
   VariableName getFocusVariable();
}
