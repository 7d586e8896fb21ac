/*
 * Shows one repeating group of a map medium overlay structure as a labelled node with three leaf
 * properties. The local ID and flags go through PrimitiveTypeFormatter, and the overlay name goes
 * through ObjectFormatter. The constructor passes the group to ObjectAdapter, and createProperties
 * reads its fields back through the inherited mObject, keying each property by a literal field
 * path.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediumoverlay;

import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * Adapter for objects of type {@link de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup}.
 *
 * @see ObjectAdapter
 */
public class MapMediumOverlayRepeatingGroupObjectAdapter extends ObjectAdapter<MapMediumOverlay.MapMediumOverlayRepeatingGroup>
{
   /**
    * Constructor.
    *
    * @param describedClass the described object
    */
   public MapMediumOverlayRepeatingGroupObjectAdapter(MapMediumOverlay.MapMediumOverlayRepeatingGroup describedClass)
   {
      // createProperties dereferences this.mObject three times, so the group must be non-null
      // before properties are created.
      super(describedClass);
   }

   /**
    * Get the property name.
    *
    * @return the property name
    */
   public String getPropertyName()
   {
      // The label is constant and identical for every overlay group, so it does not distinguish
      // one group from another.
      return "Map Medium Overlay Repeating Group";
   }

   /**
    * Get the property value.
    *
    * @return the property value
    */
   public String getPropertyValue()
   {
      // Returns null instead of a summary, so the field values are shown only as the leaf
      // properties.
      return null;
   }

   /**
    * Create the properties.
    */
   public void createProperties()
   {
      // Properties are added in the order local ID, flags, overlay name, and the keys must be
      // edited by hand if a field is renamed.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup.mLocalID",
           new PrimitiveTypeFormatter(this.mObject.mLocalID)));

      // mFlags goes to PrimitiveTypeFormatter as a single value, and no per-bit breakdown is
      // produced here.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup.mFlags",
           new PrimitiveTypeFormatter(this.mObject.mFlags)));

      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup.mOverlayName",
           new ObjectFormatter(this.mObject.mOverlayName)));
   }

}
