/*
 * Shows an extended resource local ID triplet as two properties. The first is the resource type as
 * an enum, and the second is the local ID as a primitive value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ExtendedResourceLocalIDTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ExtendedResourceLocalIDTripletAdapter extends AbstractTripletAdapter<ExtendedResourceLocalIDTriplet>
  {
    public ExtendedResourceLocalIDTripletAdapter(ExtendedResourceLocalIDTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The resource type is added before the local ID, which places the kind of resource ahead of
      // the number that identifies it.
      addProperty(
          new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ExtendedResourceLocalIDTriplet.mResourceType", //$NON-NLS-1$
              new EnumFormatter(mParsedTriplet.mResourceType)));
      addProperty(
          new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ExtendedResourceLocalIDTriplet.mResourceLocalID", //$NON-NLS-1$
              new PrimitiveTypeFormatter(mParsedTriplet.mResourceLocalID)));
    }
  }
