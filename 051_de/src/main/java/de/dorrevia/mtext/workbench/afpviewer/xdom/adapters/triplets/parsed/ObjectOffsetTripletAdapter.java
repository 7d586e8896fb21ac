/*
 * Shows a parsed object-offset triplet in the viewer tree as two leaf properties: the object type,
 * formatted as an enum, and the number of preceding objects, formatted as a primitive. The
 * constructor only forwards its arguments to the base adapter, and createProperties reads the
 * values from the inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ObjectOffsetTripletAdapter extends AbstractTripletAdapter<ObjectOffsetTriplet>
{
  public ObjectOffsetTripletAdapter(ObjectOffsetTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet.mObjectType",
                                 new EnumFormatter(mParsedTriplet.mObjectType)));
    // The count is passed to PrimitiveTypeFormatter as it is, with no range check in this adapter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet.mNumPrecedingObjects",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mNumPrecedingObjects)));
  }
}
