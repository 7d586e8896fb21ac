/*
 * Shows a parsed UP3I finishing-operation triplet in the viewer tree as two properties: its
 * sequence number and its raw UP3I data. The constructor forwards the triplet and tree parent to
 * the base adapter, and createProperties reads both values from the inherited mParsedTriplet
 * field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class UP3IFinishingOperationTripletAdapter extends AbstractTripletAdapter<UP3IFinishingOperationTriplet>
{
  public UP3IFinishingOperationTripletAdapter(UP3IFinishingOperationTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet.mSequenceNumber",
                                 new PrimitiveTypeFormatter(mParsedTriplet.mSequenceNumber)));
    // The UP3I data goes through ByteArrayFormatter and HexDumpLeafProperty, so it is shown as a
    // hex dump and is not decoded here.
    addProperty(new HexDumpLeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet.mUP3IData",
                                        new ByteArrayFormatter(mParsedTriplet.mUP3IData)));
  }
}
