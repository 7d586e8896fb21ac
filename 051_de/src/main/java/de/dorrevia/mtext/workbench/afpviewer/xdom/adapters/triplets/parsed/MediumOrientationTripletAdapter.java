/*
 * Shows the mMediumOrientation field of a parsed MediumOrientationTriplet as one leaf property.
 * The constructor forwards the triplet and tree parent to AbstractTripletAdapter, and
 * createProperties adds a LeafProperty wrapping that field in an EnumFormatter under a key of the
 * triplet's class and field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.MediumOrientationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MediumOrientationTripletAdapter extends AbstractTripletAdapter<MediumOrientationTriplet> {    
    public MediumOrientationTripletAdapter(MediumOrientationTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MediumOrientationTriplet.mMediumOrientation", new EnumFormatter(mParsedTriplet.mMediumOrientation)));
    }
}
