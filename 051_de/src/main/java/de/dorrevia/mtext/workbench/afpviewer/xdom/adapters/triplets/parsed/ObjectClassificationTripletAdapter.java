/*
 * Turns a parsed object-classification triplet into six properties for the viewer tree, added in a
 * fixed order: object class, structure flags, registered object ID, then three descriptive fields.
 * All values are read from the inherited mParsedTriplet field, so createProperties relies on the
 * base adapter constructor having received the triplet. Each value is wrapped in a formatter
 * chosen by its field's kind.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ObjectClassificationTripletAdapter extends AbstractTripletAdapter<ObjectClassificationTriplet>
{
  public ObjectClassificationTripletAdapter(ObjectClassificationTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mObjectClass",
                                 new EnumFormatter(mParsedTriplet.mObjectClass)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mStructFlags",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mStructFlags)));
    // The registered object ID is handed to ByteArrayFormatter and shown through
    // HexDumpLeafProperty, not a plain LeafProperty, so its bytes appear as a hex dump.
    addProperty(new HexDumpLeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mRegisteredObjectID",
                                        new ByteArrayFormatter(mParsedTriplet.mRegisteredObjectID)));

    // The type name, level and company name all go through ObjectFormatter, unlike the first two
    // fields, which use EnumFormatter and PrimitiveTypeFormatter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mObjectTypeName",
                                 new ObjectFormatter(mParsedTriplet.mObjectTypeName)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mObjectLevel",
                                 new ObjectFormatter(mParsedTriplet.mObjectLevel)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet.mCompanyName",
                                 new ObjectFormatter(mParsedTriplet.mCompanyName)));
  }
}
