/*
 * Shows an attribute value triplet as one property holding its attribute value, formatted as a
 * plain object.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class AttributeValueTripletAdapter extends AbstractTripletAdapter<AttributeValueTriplet>
  {
    public AttributeValueTripletAdapter(AttributeValueTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The property key is the fully qualified field name, the same key pattern the other
      // parsed-triplet adapters here use.
      addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet.mAttributeValue", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mAttributeValue)));
    }
  }
