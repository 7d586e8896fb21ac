package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediadestination;

import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * Adapter for objects of type {@link MapMediaDestination.MMDRepeatingGroup}.
 *
 * @see ObjectAdapter
 */
public class MMDRepeatingGroupObjectAdapter extends ObjectAdapter<MapMediaDestination.MMDRepeatingGroup>
{
   /**
    * Constructor.
    *
    * @param describedClass the described object
    */
   public MMDRepeatingGroupObjectAdapter(MapMediaDestination.MMDRepeatingGroup describedClass)
   {
      super(describedClass);
   }

   /**
    * Get the property name.
    *
    * @return the property name
    */
   public String getPropertyName()
   {
      return "MMD Repeating Group";
   }

   /**
    * Get the property value.
    *
    * @return the property value
    */
   public String getPropertyValue()
   {
      // No value of its own; only the two child properties describe the group.
      return null;
   }

   /**
    * Create the properties.
    */
   public void createProperties()
   {
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination.MMDRepeatingGroup.mMediaDestinationName",
           new ObjectFormatter(this.mObject.mMediaDestinationName)));

      // mResourceLocalID goes through PrimitiveTypeFormatter, unlike mMediaDestinationName; the
      // formatter has to match the field's type, so changing that type in MMDRepeatingGroup means
      // changing this line too.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination.MMDRepeatingGroup.mResourceLocalID",
           new PrimitiveTypeFormatter(this.mObject.mResourceLocalID)));
   }

}
