/*
 * A composite value for a RegionAnchor, split into Distance and Anchor children. A child edit
 * builds a new RegionAnchor from the changed part and the current other part, and applyValue
 * passes it up to this object's parent. Child defaults are read from a factory-made default
 * RegionAnchor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

public class RegionAnchorValueObject extends
   ParentedPropertyValueObject<RegionAnchor>
{
   public RegionAnchorValueObject(
         PropertyValueObjectParent parent,
         RegionAnchor value,
         String name)
   {
      super(parent, value, name);
   }

   @Override
   public void changeValue(
         PropertyValueObject child,
         String name,
         Object value,
         List<Integer> sourceObjectPath)
   {
      // create a new RegionAnchor instance
      RegionAnchor objectValue = getValue();
      // Only the matching part is replaced, so changing Distance to 5 mm keeps the current anchor
      // side. Any other name rebuilds an anchor with both current parts.
      UnitValue distance =
            name.equals("Distance") ? (UnitValue)value : objectValue.getDistance(); //$NON-NLS-1$
      AnchorSide anchorSide =
            name.equals("Anchor") ? (AnchorSide)value : objectValue.getAnchorSide(); //$NON-NLS-1$

      applyValue(new RegionAnchor(distance, anchorSide), sourceObjectPath);
   }

   @Override
   public Object getChildDefaultValue(String name)
   {
      // Because this is a ParentedPropertyValueObject, the default comes from
      // DefaultValueFactories. An unknown child name yields null.
      RegionAnchor defaultRegionAnchor = getDefaultValue();
      if (name.equals("Distance")) //$NON-NLS-1$
      {
         return defaultRegionAnchor.getDistance();
      }
      if (name.equals("Anchor")) //$NON-NLS-1$
      { 
         return defaultRegionAnchor.getAnchorSide();
      }
      return null; // unable to get default value from RegionAnchor
   }
}
