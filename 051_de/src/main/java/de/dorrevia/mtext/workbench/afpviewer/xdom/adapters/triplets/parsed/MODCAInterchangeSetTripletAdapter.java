/*
 * Presents the interchange set type and identifier of a parsed MODCAInterchangeSetTriplet as two
 * leaf properties. The constructor forwards the triplet and tree parent to AbstractTripletAdapter,
 * and createProperties adds a LeafProperty for mISType and then one for mISID, both through
 * EnumFormatter and keyed by class name plus field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.MODCAInterchangeSetTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MODCAInterchangeSetTripletAdapter extends AbstractTripletAdapter<MODCAInterchangeSetTriplet> {    
    public MODCAInterchangeSetTripletAdapter(MODCAInterchangeSetTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MODCAInterchangeSetTriplet.mISType", new EnumFormatter(mParsedTriplet.mISType)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MODCAInterchangeSetTriplet.mISID", new EnumFormatter(mParsedTriplet.mISID)));
    }
}
