/*
 * A top-level property for a page Region with nine editable parts: Name, the four RegionAnchor
 * sides Left, Top, Right and Bottom, Role, Rotation, ProduceOnLastPage and LastPageScope. A
 * child's change arrives through changeValue, keyed by the child's name. A new Region is built
 * from that part and the current other parts, and the inherited applyValue stores it and reports
 * it to the style. Defaults for the whole region and for its parts come from DefaultValueFactories
 * rather than from the style.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.List;

public class RegionPropertyObject extends ParentedPropertyObject<Region>
{
   public RegionPropertyObject(
         IStyleObject parent,
         Property property,
         Region propertyValue)
   {
      super(parent, property, propertyValue);
   }

   @Override
   public void changeValue(
         PropertyValueObject child,
         String name,
         Object value,
         List<Integer> sourceObjectPath)
   {
      // create a new Region instance
      Region objectValue = getValue();
      // A part takes the new value only when its name matches, so at most one part changes per
      // call. For example, a child named Top rebuilds the region with the new top and every other
      // part copied. An unknown name copies all parts, and the value's type must match the part's
      // cast.
      String regionName =
            name.equals("Name") ? (String)value : objectValue.getName(); //$NON-NLS-1$
      RegionAnchor left =
            name.equals("Left") ? (RegionAnchor)value : objectValue.getLeft(); //$NON-NLS-1$
      RegionAnchor top =
            name.equals("Top") ? (RegionAnchor)value : objectValue.getTop(); //$NON-NLS-1$
      RegionAnchor right =
            name.equals("Right") ? (RegionAnchor)value : objectValue.getRight(); //$NON-NLS-1$
      RegionAnchor bottom =
            name.equals("Bottom") ? (RegionAnchor)value : objectValue.getBottom(); //$NON-NLS-1$
      RoleType role =
            name.equals("Role") ? (RoleType)value : objectValue.getRole(); //$NON-NLS-1$
      Rotation contentRotation =
            name.equals("Rotation") ? (Rotation)value : objectValue.getContentRotation(); //$NON-NLS-1$
      RegionProduceOnLastPage produceOnLastPage =
            name.equals("ProduceOnLastPage") ? (RegionProduceOnLastPage)value : objectValue.getProduceOnLastPage(); //$NON-NLS-1$
      PageNumberScope lastPageScope =
            name.equals("LastPageScope") ? (PageNumberScope)value : objectValue.getLastPageScope(); //$NON-NLS-1$

      // A fresh Region is passed up, and the current value is replaced only if applyValue accepts
      // the change.
      applyValue(
            new Region(regionName, left, top, right, bottom, role, contentRotation,
                  produceOnLastPage, lastPageScope),
            sourceObjectPath);
   }

   @Override
   public Object getChildDefaultValue(String name)
   {
      // Each lookup builds a new default Region, and an unknown part name yields null.
      Region defaultRegion = getDefaultValue();
      if (name.equals("Name")) //$NON-NLS-1$
      {
         return defaultRegion.getName();
      }
      if (name.equals("Left"))//$NON-NLS-1$
      {
         return defaultRegion.getLeft();
      }
      if (name.equals("Top")) //$NON-NLS-1$
      {
         return defaultRegion.getTop();
      }
      if (name.equals("Right"))//$NON-NLS-1$
      {
         return defaultRegion.getRight();
      }
      if (name.equals("Bottom"))     //$NON-NLS-1$
      {
         return defaultRegion.getBottom();
      }
      if (name.equals("Role"))  //$NON-NLS-1$   
      {
         return defaultRegion.getRole();
      }
      if (name.equals("Rotation")) //$NON-NLS-1$
      {
         return defaultRegion.getContentRotation();
      }
      if (name.equals("ProduceOnLastPage"))    //$NON-NLS-1$   
      {
         return defaultRegion.getProduceOnLastPage();
      }
      if (name.equals("LastPageScope")) //$NON-NLS-1$
      {
         return defaultRegion.getLastPageScope();
      }
      return null; // unable to get default value from Region
   }

   @Override
   public Region getDefaultValue()
   {
      // Overrides the style lookup in PropertyObject, so restoreDefaultValue and the child
      // defaults use the factory's Region.
      return DefaultValueFactories.createDefaultValue(Region.class, null);
   }

}
