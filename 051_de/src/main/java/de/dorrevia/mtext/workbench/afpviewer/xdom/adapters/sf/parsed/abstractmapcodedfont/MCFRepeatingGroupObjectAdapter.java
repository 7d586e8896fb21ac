/*
 * Presents one repeating group of a map coded font structure as a labelled node whose children are
 * leaf properties, one per group field. The constructor hands the group to the ObjectAdapter
 * superclass, and createProperties later reads its fields back through the inherited mObject. The
 * resource object reference is shown as a hex dump through ByteArrayFormatter, and every other
 * field goes through ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.abstractmapcodedfont;

import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * Adapter for objects of type {@link de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup}.
 *
 * @see ObjectAdapter
 */
public class MCFRepeatingGroupObjectAdapter extends ObjectAdapter<AbstractMapCodedFont.MCFRepeatingGroup>
{
   /**
    * Constructor.
    *
    * @param describedClass the described object
    */
   public MCFRepeatingGroupObjectAdapter(AbstractMapCodedFont.MCFRepeatingGroup describedClass)
   {
      // createProperties dereferences this.mObject for each of its nine fields, so the group must
      // be non-null by the time properties are created.
      super(describedClass);
   }

   /**
    * Get the property name.
    *
    * @return the property name
    */
   public String getPropertyName()
   {
      // The label is constant, the same for every group instance, so it does not say which group
      // of the structure this node is.
      return "MCF Repeating Group";
   }

   /**
    * Get the property value.
    *
    * @return the property value
    */
   public String getPropertyValue()
   {
      // Returns null rather than a summary string, so the field values are reported only through
      // the leaf properties built in createProperties.
      return null;
   }

   /**
    * Create the properties.
    */
   public void createProperties()
   {
      // Each key is a hand-written, fully qualified field path and is not derived from the field
      // itself, so renaming a field in the parsed class needs a matching edit here; properties are
      // added in this fixed sequence.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mFontFamily",
           new ObjectFormatter(this.mObject.mFontFamily)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mFontTypeface",
           new ObjectFormatter(this.mObject.mFontTypeface)));
      // This is the one field in this group that is passed to ByteArrayFormatter and wrapped in
      // HexDumpLeafProperty rather than the LeafProperty and ObjectFormatter pair.
      addProperty
         (new HexDumpLeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mResourceObjectReference",
           new ByteArrayFormatter(this.mObject.mResourceObjectReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mCharacterSetNameReference",
           new ObjectFormatter(this.mObject.mCharacterSetNameReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mCodePageNameReference",
           new ObjectFormatter(this.mObject.mCodePageNameReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mCodedFontNameReference",
           new ObjectFormatter(this.mObject.mCodedFontNameReference)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mCharacterRotation",
           new ObjectFormatter(this.mObject.mCharacterRotation)));
      // This field is given to ObjectFormatter here, whereas the media type group adapter passes
      // its mResourceLocalID to PrimitiveTypeFormatter.
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mResourceLocalID",
           new ObjectFormatter(this.mObject.mResourceLocalID)));
      addProperty
         (new LeafProperty
          ("de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup.mCodedFontSectionNumber",
           new ObjectFormatter(this.mObject.mCodedFontSectionNumber)));
   }

}
