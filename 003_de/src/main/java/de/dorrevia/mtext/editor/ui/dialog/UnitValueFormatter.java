/*
 * Lets a DefaultFormatter-based field turn typed text into a UnitValue by delegating the parsing
 * to UnitValue.parse, and works in insert mode instead of the overwrite mode that DefaultFormatter
 * uses by default.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.UnitValue;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * A formatter for unit values.
 */
class UnitValueFormatter extends DefaultFormatter
{
  private static final long serialVersionUID = -8287851704675232742L;

  public UnitValueFormatter()
  {
    setOverwriteMode(false);
  }

  public Object stringToValue(String string)
    throws ParseException
  {
    return UnitValue.parse(string);
  }
}
