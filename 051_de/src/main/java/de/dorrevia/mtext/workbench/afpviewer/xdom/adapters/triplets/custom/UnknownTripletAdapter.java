/*
 * Shows an unknown triplet as a single hex-dump property built from its raw content bytes, without
 * interpreting them.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom;

import de.dorrevia.mtext.afpbox.triplets.parsed.UnknownTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

public class UnknownTripletAdapter extends AbstractTripletAdapter<UnknownTriplet>
  {
    public UnknownTripletAdapter(UnknownTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // Reads mParsedTriplet.mContent directly, so the parsed triplet must be non-null by the time
      // properties are created.
      addProperty(new HexDumpLeafProperty("unknownTriplet.mContent", new ByteArrayFormatter(mParsedTriplet.mContent))); //$NON-NLS-1$
    }
  }
