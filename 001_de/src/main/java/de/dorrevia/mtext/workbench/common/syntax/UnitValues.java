/*
 * Typed view over Values holding UnitValue entries; getValue casts each element back.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;

public class UnitValues extends Values
{
   public UnitValues(UnitValue[] values)
   {
      super(values);
   }

   public UnitValue getValue(int index)
   {
      return (UnitValue) get(index);
   }
}
