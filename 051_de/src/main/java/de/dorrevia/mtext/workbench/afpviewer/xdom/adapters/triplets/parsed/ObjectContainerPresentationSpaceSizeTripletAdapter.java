/*
 * Shows a parsed object-container presentation-space-size triplet in the viewer tree as a single
 * enum-valued leaf property. The constructor forwards the triplet and tree parent to the base
 * adapter, and createProperties reads the triplet back through the inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectContainerPresentationSpaceSizeTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ObjectContainerPresentationSpaceSizeTripletAdapter extends AbstractTripletAdapter<ObjectContainerPresentationSpaceSizeTriplet>
{
  public ObjectContainerPresentationSpaceSizeTripletAdapter(ObjectContainerPresentationSpaceSizeTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    // The key names the triplet class and its mPDFSize field, and the value is rendered by
    // EnumFormatter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectContainerPresentationSpaceSizeTriplet.mPDFSize",
                                 new EnumFormatter(mParsedTriplet.mPDFSize)));
  }
}
