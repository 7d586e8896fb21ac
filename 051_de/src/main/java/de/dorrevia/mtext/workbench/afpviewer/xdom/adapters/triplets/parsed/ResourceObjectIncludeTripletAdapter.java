/*
 * Shows a parsed resource-object-include triplet in the viewer tree as five leaf properties:
 * include type, object name, X and Y offsets, and rotation. The constructor forwards the triplet
 * and tree parent to the base adapter. createProperties then reads each value from the inherited
 * mParsedTriplet field and wraps it in a formatter that matches the field's kind, whether enum,
 * object or primitive.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ResourceObjectIncludeTripletAdapter extends AbstractTripletAdapter<ResourceObjectIncludeTriplet>
{
  public ResourceObjectIncludeTripletAdapter(ResourceObjectIncludeTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet.mIncludeType",
                                 new EnumFormatter(mParsedTriplet.mIncludeType)));

    // The name and the rotation both go through ObjectFormatter, while the two offsets between
    // them use PrimitiveTypeFormatter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet.mObjectName",
                                 new ObjectFormatter(mParsedTriplet.mObjectName)));
    // The X and Y offsets are added as separate properties, and each is formatted on its own.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet.mOffsetX",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mOffsetX)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet.mOffsetY",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mOffsetY)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet.mRotation",
                                 new ObjectFormatter(mParsedTriplet.mRotation)));
  }
}
