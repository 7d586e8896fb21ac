/*
 * Presents one repeating group of a map data resource structure as a labelled node holding five
 * leaf properties. They are built from the group passed to the constructor and read back through
 * the inherited mObject in createProperties. Four fields are formatted with ObjectFormatter, and
 * the internal resource reference is shown as a hex dump through ByteArrayFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapdataresource;

import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * Adapter for objects of type {@link de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup}.
 *
 * @see ObjectAdapter
 */
public class MDRRepeatingGroupObjectAdapter extends ObjectAdapter<MapDataResource.MDRRepeatingGroup>
{
   /**
    * Constructor.
    *
    * @param describedClass the described object
    */
   public MDRRepeatingGroupObjectAdapter(MapDataResource.MDRRepeatingGroup describedClass)
   {
      // createProperties dereferences this.mObject for every field, so the group must not be null
      // when properties are created.
      super(describedClass);
   }

   /**
    * Get the property name.
    *
    * @return the property name
    */
   public String getPropertyName()
   {
      // The label is constant and shared by all MDR groups; it carries no per-instance detail.
      return "MDR Repeating Group";
   }

   /**
    * Get the property value.
    *
    * @return the property value
    */
   public String getPropertyValue()
   {
      // Returns null instead of a summary, so the group's content surfaces only as the leaf
      // properties.
      return null;
   }

   /**
    * Create the properties.
    */
   public void createProperties()
   {
      // The keys are literal field paths that must be changed by hand if the parsed class renames
      // or moves a field.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup.mResourceObjectReference",
           new ObjectFormatter(this.mObject.mResourceObjectReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup.mOtherObjectDataReference",
           new ObjectFormatter(this.mObject.mOtherObjectDataReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup.mDataObjectExternalResourceReference",
           new ObjectFormatter(this.mObject.mDataObjectExternalResourceReference)));
      // Of the resource references, only this internal one is treated as bytes and hex-dumped; the
      // external reference above goes through ObjectFormatter.
      addProperty
         (new HexDumpLeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup.mDataObjectInternalResourceReference",
           new ByteArrayFormatter(this.mObject.mDataObjectInternalResourceReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup.mCodePageNameReference",
           new ObjectFormatter(this.mObject.mCodePageNameReference)));
   }

}
