/*
 * Shows a comment triplet as one property holding its comment text, formatted as a plain object
 * under a key named after the field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.CommentTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class CommentTripletAdapter extends AbstractTripletAdapter<CommentTriplet>
  {
    public CommentTripletAdapter(CommentTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The key follows the package, class and field naming pattern used by the other
      // parsed-triplet adapters.
      addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.CommentTriplet.mComment", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mComment)));
    }
  }
