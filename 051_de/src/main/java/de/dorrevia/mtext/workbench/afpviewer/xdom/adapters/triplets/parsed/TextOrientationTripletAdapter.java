/*
 * Shows a parsed text-orientation triplet in the viewer tree as two leaf properties, the inline
 * rotation followed by the baseline rotation. The constructor forwards the triplet and tree parent
 * to the base adapter, and createProperties reads both values from the inherited mParsedTriplet
 * field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class TextOrientationTripletAdapter extends AbstractTripletAdapter<TextOrientationTriplet>
{
  public TextOrientationTripletAdapter(TextOrientationTriplet parsedTriplet, TreeItem treeParent)
  {
    super(parsedTriplet, treeParent);
  }

  public void createProperties()
  {
    // Both rotations are wrapped in ObjectFormatter, not in an enum or primitive formatter.
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet.mRotationInline",
                                 new ObjectFormatter(mParsedTriplet.mRotationInline)));
    addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.TextOrientationTriplet.mRotationBaseline",
                                 new ObjectFormatter(mParsedTriplet.mRotationBaseline)));
  }
}
