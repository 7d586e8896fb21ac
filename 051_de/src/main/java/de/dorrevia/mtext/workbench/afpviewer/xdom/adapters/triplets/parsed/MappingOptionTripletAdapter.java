/*
 * Shows the mMapValue field of a parsed MappingOptionTriplet as one leaf property. The constructor
 * forwards the triplet and its tree parent to AbstractTripletAdapter, and createProperties adds a
 * LeafProperty that wraps the field in an EnumFormatter under a key of the triplet's class and
 * field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MappingOptionTripletAdapter extends AbstractTripletAdapter<MappingOptionTriplet> {    
    public MappingOptionTripletAdapter(MappingOptionTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet.mMapValue", new EnumFormatter(mParsedTriplet.mMapValue)));
    }
}
