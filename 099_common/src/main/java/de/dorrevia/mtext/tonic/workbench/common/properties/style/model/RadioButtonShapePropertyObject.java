/*
 * Converts between RadioButtonShape constants and editor indices, and -1 means the property is
 * unset.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;

public class RadioButtonShapePropertyObject extends
   EnumerablePropertyObject<RadioButtonShape>
{
   public RadioButtonShapePropertyObject(
         IStyleObject parent,
         Property property,
         RadioButtonShape propertyValue)
   {
      super(parent, property, propertyValue);
   }

   @Override
   protected RadioButtonShape editorToProperty(Object value)
   {
      // Index 0 gives the first constant in declaration order, and -1 clears the property to null.
      // The value must be a non-null Integer.
      int index = ((Integer)value).intValue();
      return (index == -1) ? null : RadioButtonShape.values()[index];
   }

   @Override
   protected Object propertyToEditor(Object value)
   {
      RadioButtonShape[] values = RadioButtonShape.values();
      if (values == null)
         return -1;
      int index = -1;
      for (int i = 0; i < values.length; i++)
      {
         // equals is called on the argument, so the value passed in must not be null. A value that
         // matches no constant stays at -1.
         if (value.equals(values[i]))
         {
            index = i;
            break;
         }
      }
      return index;
   }

   @Override
   protected RadioButtonShape[] getValues()
   {
      return RadioButtonShape.values();
   }
}
