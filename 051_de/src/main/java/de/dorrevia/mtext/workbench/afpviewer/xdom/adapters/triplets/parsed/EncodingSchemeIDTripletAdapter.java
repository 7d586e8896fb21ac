/*
 * Shows an encoding scheme ID triplet as two enum properties, the encoding scheme for the code
 * page and the one for user data, added in that order.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.EncodingSchemeIDTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class EncodingSchemeIDTripletAdapter extends AbstractTripletAdapter<EncodingSchemeIDTriplet>
  {
    public EncodingSchemeIDTripletAdapter(EncodingSchemeIDTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // Both values go through EnumFormatter, each under a key named after its own field, so the
      // two schemes appear as separate rows.
      addProperty(
          new LeafProperty(
              "de.dorrevia.mtext.afpbox.triplets.parsed.EncodingSchemeIDTriplet.mEncodingSchemeForCodePage", //$NON-NLS-1$
              new EnumFormatter(mParsedTriplet.mEncodingSchemeForCodePage)));
      addProperty(
          new LeafProperty(
              "de.dorrevia.mtext.afpbox.triplets.parsed.EncodingSchemeIDTriplet.mEncodingSchemeForUserData", //$NON-NLS-1$
              new EnumFormatter(mParsedTriplet.mEncodingSchemeForUserData)));
    }
  }
