/*
 * Shows a parsed resource-object-type triplet in the viewer tree as two properties: the object
 * type, formatted as an enum, and the constant data bytes. The constructor forwards the triplet
 * and tree parent to the base adapter, and createProperties reads both values from the inherited
 * mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ResourceObjectTypeTripletAdapter extends AbstractTripletAdapter<ResourceObjectTypeTriplet>
{
  public ResourceObjectTypeTripletAdapter(ResourceObjectTypeTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.mObjType",
                                 new EnumFormatter(mParsedTriplet.mObjType)));
    // The constant data is passed to ByteArrayFormatter and shown through HexDumpLeafProperty, so
    // it appears as a hex dump rather than a single formatted value.
    addProperty(new HexDumpLeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.mConstantData",
                                        new ByteArrayFormatter(mParsedTriplet.mConstantData)));
  }
}
