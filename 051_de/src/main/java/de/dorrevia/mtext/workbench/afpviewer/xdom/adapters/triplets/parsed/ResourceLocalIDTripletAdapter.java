/*
 * Shows a parsed resource-local-ID triplet in the viewer tree as two leaf properties: the resource
 * type, formatted as an enum, and the local ID, formatted as a primitive. The constructor only
 * forwards its arguments to the base adapter, and createProperties reads both values from the
 * inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ResourceLocalIDTripletAdapter extends AbstractTripletAdapter<ResourceLocalIDTriplet>
{
  public ResourceLocalIDTripletAdapter(ResourceLocalIDTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet.mResourceType",
                                 new EnumFormatter(mParsedTriplet.mResourceType)));
    // The local ID is shown as a number of its own; this adapter does not resolve it against the
    // resource type above.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceLocalIDTriplet.mResourceLocalID",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mResourceLocalID)));
  }
}
