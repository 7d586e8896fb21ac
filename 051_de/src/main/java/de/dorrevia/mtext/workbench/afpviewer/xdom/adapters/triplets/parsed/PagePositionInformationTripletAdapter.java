/*
 * Shows a parsed page-position-information triplet in the viewer tree as one leaf property holding
 * its repeating-group value. The constructor forwards the triplet and tree parent to the base
 * adapter, and createProperties reads the value from the inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.PagePositionInformationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class PagePositionInformationTripletAdapter extends AbstractTripletAdapter<PagePositionInformationTriplet>
{
  public PagePositionInformationTripletAdapter(PagePositionInformationTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    // The repeating-group value is formatted as a primitive, not as an enum.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.PagePositionInformationTriplet.mPGPRepeatingGroup",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mPGPRepeatingGroup)));
  }
}
