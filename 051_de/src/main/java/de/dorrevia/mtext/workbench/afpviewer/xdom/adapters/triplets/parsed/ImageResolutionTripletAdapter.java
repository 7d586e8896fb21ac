/*
 * Presents the resolution fields of a parsed ImageResolutionTriplet as leaf properties under a
 * tree parent. The constructor forwards the triplet and parent to AbstractTripletAdapter.
 * createProperties then adds four LeafProperty entries through addProperty, each keyed by the
 * triplet's class name plus a field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class ImageResolutionTripletAdapter extends AbstractTripletAdapter<ImageResolutionTriplet> {    
    public ImageResolutionTripletAdapter(ImageResolutionTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * The unit bases are added before the resolutions, X before Y in each pair. The unit bases use
     * EnumFormatter and the resolution values use PrimitiveTypeFormatter. A null mParsedTriplet
     * throws NullPointerException on the first field read.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet.mUnitBaseX", new EnumFormatter(mParsedTriplet.mUnitBaseX)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet.mUnitBaseY", new EnumFormatter(mParsedTriplet.mUnitBaseY)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet.mResolutionX", new PrimitiveTypeFormatter(mParsedTriplet.mResolutionX)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.ImageResolutionTriplet.mResolutionY", new PrimitiveTypeFormatter(mParsedTriplet.mResolutionY)));
    }
}
