/*
 * Turns a parsed object-area-size triplet into leaf properties for the viewer tree: the size type,
 * then the X and Y extents. The constructor only passes the triplet and tree parent to the base
 * adapter, and createProperties later reads the values through the inherited mParsedTriplet field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ObjectAreaSizeTripletAdapter extends AbstractTripletAdapter<ObjectAreaSizeTriplet>
{
  public ObjectAreaSizeTripletAdapter(ObjectAreaSizeTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    // Each key is the parsed triplet's class name followed by the field whose value is shown. The
    // size type is an enum, so it goes through EnumFormatter, while both extents use
    // PrimitiveTypeFormatter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet.mSizeType", new EnumFormatter(mParsedTriplet.mSizeType)));

    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet.mExtentX", new PrimitiveTypeFormatter(mParsedTriplet.mExtentX)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet.mExtentY", new PrimitiveTypeFormatter(mParsedTriplet.mExtentY)));
  }
}
