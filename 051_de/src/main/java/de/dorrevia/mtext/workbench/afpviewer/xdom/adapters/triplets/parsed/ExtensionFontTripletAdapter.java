/*
 * Shows an extension font triplet as one property holding its GCSGID value, formatted as a
 * primitive value under a key named after the field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ExtensionFontTripletAdapter extends AbstractTripletAdapter<ExtensionFontTriplet>
  {
    public ExtensionFontTripletAdapter(ExtensionFontTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The GCSGID goes to PrimitiveTypeFormatter, while the CGCSGID adapter uses ObjectFormatter
      // for its charset.
      addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet.mGCSGID", //$NON-NLS-1$
          new PrimitiveTypeFormatter(mParsedTriplet.mGCSGID)));
    }
  }
