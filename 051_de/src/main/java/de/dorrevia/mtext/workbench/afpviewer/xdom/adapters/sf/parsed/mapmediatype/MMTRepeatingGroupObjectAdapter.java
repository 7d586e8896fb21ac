/*
 * Turns one repeating group of a map media type structure into a labelled node with three leaf
 * properties, taken from the group held by the superclass. The name goes through ObjectFormatter,
 * the object ID is hex-dumped through ByteArrayFormatter, and the local ID is handed to
 * PrimitiveTypeFormatter. Each property is keyed by a literal field path.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediatype;

import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * Adapter for objects of type {@link MapMediaType.MMTRepeatingGroup}.
 *
 * @see ObjectAdapter
 */
public class MMTRepeatingGroupObjectAdapter extends ObjectAdapter<MapMediaType.MMTRepeatingGroup>
{
   /**
    * Constructor.
    *
    * @param describedClass the described object
    */
   public MMTRepeatingGroupObjectAdapter(MapMediaType.MMTRepeatingGroup describedClass)
   {
      // createProperties reads this.mObject for all three fields, so it needs a non-null group.
      super(describedClass);
   }

   /**
    * Get the property name.
    *
    * @return the property name
    */
   public String getPropertyName()
   {
      // This fixed label is the same for every MMT group instance.
      return "MMT Repeating Group";
   }

   /**
    * Get the property value.
    *
    * @return the property value
    */
   public String getPropertyValue()
   {
      // Returns null rather than a summary string; the values appear only as the leaf properties.
      return null;
   }

   /**
    * Create the properties.
    */
   public void createProperties()
   {
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType.MMTRepeatingGroup.mMediaTypeName",
           new ObjectFormatter(this.mObject.mMediaTypeName)));

      // The value is passed to ByteArrayFormatter and wrapped in HexDumpLeafProperty, so it is
      // shown as a hex dump instead of through ObjectFormatter.
      addProperty
         (new HexDumpLeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType.MMTRepeatingGroup.mMediaTypeObjectID",
           new ByteArrayFormatter(this.mObject.mMediaTypeObjectID)));

      // This uses PrimitiveTypeFormatter, unlike the coded font group adapter, which gives its
      // mResourceLocalID to ObjectFormatter.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType.MMTRepeatingGroup.mResourceLocalID",
           new PrimitiveTypeFormatter(this.mObject.mResourceLocalID)));
   }

}
