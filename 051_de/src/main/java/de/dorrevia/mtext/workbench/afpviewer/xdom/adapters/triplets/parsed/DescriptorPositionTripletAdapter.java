/*
 * Shows a descriptor position triplet as one property holding its descriptor position ID,
 * formatted as a primitive value under a key named after the field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class DescriptorPositionTripletAdapter extends AbstractTripletAdapter<DescriptorPositionTriplet>
  {
    public DescriptorPositionTripletAdapter(DescriptorPositionTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // This is the only property: the adapter lists no other field of the triplet.
      addProperty(
          new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet.mDescriptorPositionID", //$NON-NLS-1$
              new PrimitiveTypeFormatter(mParsedTriplet.mDescriptorPositionID)));
    }
  }
