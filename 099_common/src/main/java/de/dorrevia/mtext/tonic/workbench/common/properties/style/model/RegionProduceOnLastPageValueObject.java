/*
 * Converts between RegionProduceOnLastPage constants and editor indices.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;

public class RegionProduceOnLastPageValueObject extends
   EnumerablePropertyValueObject<RegionProduceOnLastPage>
{
   public RegionProduceOnLastPageValueObject(
         PropertyValueObjectParent parent,
         RegionProduceOnLastPage value,
         String name)
   {
      super(parent, value, name);
   }

   @Override
   public RegionProduceOnLastPage editorToProperty(Object value)
   {
      // -1 and null are not handled, so the editor must supply a valid, non-null index.
      int index = ((Integer)value).intValue();
      return RegionProduceOnLastPage.values()[index];
   }

   @Override
   public Object propertyToEditor(Object value)
   {
      RegionProduceOnLastPage[] values = RegionProduceOnLastPage.values();
      if (values == null)
         return -1;
      int index = -1;
      for (int i = 0; i < values.length; i++)
      {
         // The value must not be null. An object that matches no constant maps to -1.
         if (value.equals(values[i]))
         {
            index = i;
            break;
         }
      }
      return index;
   }

   @Override
   protected RegionProduceOnLastPage[] getValues()
   {
      return RegionProduceOnLastPage.values();
   }
}
