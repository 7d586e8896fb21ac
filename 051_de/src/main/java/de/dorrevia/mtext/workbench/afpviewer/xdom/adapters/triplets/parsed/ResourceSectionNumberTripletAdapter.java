/*
 * Shows a parsed resource-section-number triplet in the viewer tree as one leaf property with its
 * section number. The constructor forwards the triplet and tree parent to the base adapter, and
 * createProperties reads the number from the inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceSectionNumberTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ResourceSectionNumberTripletAdapter extends AbstractTripletAdapter<ResourceSectionNumberTriplet>
{
  public ResourceSectionNumberTripletAdapter(ResourceSectionNumberTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    // The section number is formatted as a primitive value.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ResourceSectionNumberTriplet.mSectionNumber",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mSectionNumber)));
  }
}
