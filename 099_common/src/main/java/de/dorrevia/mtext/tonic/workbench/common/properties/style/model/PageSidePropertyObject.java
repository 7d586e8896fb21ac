/*
 * Converts between PageSide constants and editor indices, and -1 means the property is unset.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;

public class PageSidePropertyObject extends EnumerablePropertyObject<PageSide>
{
   public PageSidePropertyObject(
         IStyleObject parent,
         Property property,
         PageSide propertyValue)
   {
      super(parent, property, propertyValue);
   }

   @Override
   protected PageSide editorToProperty(Object value)
   {
      // The editor value must be a non-null Integer. -1 gives null, and 0 gives the first PageSide
      // constant.
      int index = ((Integer)value).intValue();
      return (index == -1) ? null : PageSide.values()[index];
   }

   @Override
   protected Object propertyToEditor(Object value)
   {
      PageSide[] values = PageSide.values();
      if (values == null)
         return -1;
      int index = -1;
      for (int i = 0; i < values.length; i++)
      {
         // Because equals is called on the constant rather than on the argument, a null value
         // simply ends the search with -1.
         if (values[i].equals(value))
         {
            index = i;
            break;
         }
      }
      return index;
   }

   @Override
   protected PageSide[] getValues()
   {
      return PageSide.values();
   }
}
