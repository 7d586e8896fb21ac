/*
 * Shows a character rotation triplet as one property holding its rotation, formatted as a plain
 * object under a key named after that field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.CharacterRotationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class CharacterRotationTripletAdapter extends AbstractTripletAdapter<CharacterRotationTriplet>
  {
    public CharacterRotationTripletAdapter(CharacterRotationTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The rotation goes to ObjectFormatter rather than PrimitiveTypeFormatter, which the font
      // descriptor adapter also does for its character rotation.
      addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.CharacterRotationTriplet.mRotation", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mRotation)));
    }
  }
