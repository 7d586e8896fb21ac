/*
 * A string value object for a region's name whose editor rejects names already used by other
 * regions of the same page layout. The constructor climbs from a RegionValueObject parent through
 * a RegionsPropertyValueObject to a PageLayoutValueObject, then collects that layout's region
 * names, leaving out the current one. The cell editor's validator checks entered text against that
 * list.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class RegionNameValueObject extends PropertyValueObject<String>
{
   /**
    * A snapshot taken in the constructor and not refreshed afterwards. It stays empty unless the
    * parent chain leads to a PageLayoutValueObject.
    */
   private List<String> mRegionsNames = new ArrayList<String>();

   public RegionNameValueObject(
         PropertyValueObjectParent parent,
         String value,
         String name)
   {
      super(parent, value, name);
      if (parent instanceof RegionValueObject)
      {
         Region[] regionOrder = null;

         // The grandparent is cast to RegionsPropertyValueObject without a check, so a
         // RegionValueObject parent must sit inside one.
         PropertyValueObjectParent parentPropertyObject =
               ((RegionValueObject) parent).getParent();
         parentPropertyObject =
               ((RegionsPropertyValueObject) parentPropertyObject).getParent();
         if (parentPropertyObject instanceof PageLayoutValueObject)
         {
            PageLayout pageLayout =
                  ((PageLayoutValueObject) parentPropertyObject).getValue();
            regionOrder = pageLayout.getRegions();
         }
         if (regionOrder != null)
         {
            // A region name is skipped only when it is the same String reference as value. For
            // regions A, B and C with this one being B, the list holds A and C.
            for (Region region : regionOrder)
            {
               String regionName = region.getName();
               if (regionName != value)
               {
                  mRegionsNames.add(regionName);
               }
            }
         }
      }
   }

   @Override
   protected CellEditor constructCellEditor(Composite parent)
   {
      CellEditor result =
            CellEditorFactories.createCellEditor(String.class, parent, null);
      // The validator returns a localized message to block a name in the list and null to accept
      // anything else, including values that are not Strings.
      result.setValidator(new ICellEditorValidator()
      {
         @Override
         public String isValid(Object value)
         {
            if (value instanceof String)
            {
               if (mRegionsNames.contains(value))
               {
                  return Messages.format("RegionNameValueObject.DuplicateNameNotAllowed");
               }
            }
            return null;
         }
      });
      return result;
   }
}
