/*
 * Shows a CGCSGID triplet as one property holding its charset value, formatted as a plain object
 * under a key named after the field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class CGCSGIDTripletAdapter extends AbstractTripletAdapter<CGCSGIDTriplet>
  {
    public CGCSGIDTripletAdapter(CGCSGIDTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The charset is passed to ObjectFormatter as it is, so no enum or primitive-specific
      // formatting applies.
      addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet.mCharset", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mCharset)));
    }
  }
