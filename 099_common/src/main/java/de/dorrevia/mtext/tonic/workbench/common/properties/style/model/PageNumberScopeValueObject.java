/*
 * Converts between PageNumberScope constants and the integer positions a combo-box editor works
 * with, and -1 means no value in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;

public class PageNumberScopeValueObject extends EnumerablePropertyValueObject<PageNumberScope>
{
   public PageNumberScopeValueObject(
         PropertyValueObjectParent parent,
         PageNumberScope value,
         String name)
   {
      super(parent, value, name);
   }

   @Override
   public
      PageNumberScope
      editorToProperty(Object value)
   {
      if (value == null)
      {
         return null;
      }
      // A non-null editor value must be an Integer, and an index of -1 clears the value to null.
      // Any other index picks the constant at that position in declaration order.
      int index = ((Integer)value).intValue();
      if (index == -1)
      {
         return null;
      }
      return PageNumberScope.values()[index];
   }

   @Override
   public Object propertyToEditor(Object value)
   {
      if (value == null)
      {
         return -1;
      }
      PageNumberScope[] values = PageNumberScope.values();
      // This is a linear search by position. The third constant gives 2, and an object that is not
      // a PageNumberScope constant falls through to -1.
      for (int i = 0; i < values.length; i++)
      {
         if (value.equals(values[i]))
         {
            return i;
         }
      }
      return -1;
   }

   @Override
   protected PageNumberScope[] getValues()
   {
      return PageNumberScope.values();
   }
}
