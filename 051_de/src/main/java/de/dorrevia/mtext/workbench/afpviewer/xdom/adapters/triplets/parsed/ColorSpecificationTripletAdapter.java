/*
 * Shows a color specification triplet by adding its color as a nested process-color adapter
 * instead of a leaf property.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.color.AFPProcessColorObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;

public class ColorSpecificationTripletAdapter extends AbstractTripletAdapter<ColorSpecificationTriplet>
  {
    public ColorSpecificationTripletAdapter(ColorSpecificationTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // addProperty takes the color adapter directly in place of a LeafProperty, so the color
      // appears as a child node under the triplet.
      addProperty(new AFPProcessColorObjectAdapter(mParsedTriplet.mColor));
    }
  }
