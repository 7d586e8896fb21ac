/*
 * Shows an UnparsableTriplet as a tree node with no properties. Its label is the message found
 * under the key unparsableTriplet.message, passed through the label builder's badTriplet step.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;

import org.eclipse.jface.viewers.StyledString;

public class UnparsableTripletAdapter extends AbstractTripletAdapter<UnparsableTriplet>
  {
    public UnparsableTripletAdapter(UnparsableTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    /**
     * The triplet holds no data, so there is nothing to list.
     */
    @Override
    public void createProperties()
    {
      // do nothing -> no properties
    }

    /**
     * Replaces the usual item name with the custom message, then builds the styled string from the
     * label builder.
     */
    @Override
    public StyledString getTreeItemName(LabelBuilder lableBuilder)
    {
      // use custom text
      return lableBuilder.badTriplet(Messages.getXDomCustomString("unparsableTriplet.message")).build(); //$NON-NLS-1$
    }
  }
