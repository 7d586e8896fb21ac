/*
 * Presents the four locale code fields of a parsed LocaleSelectorTriplet as leaf properties. The
 * constructor forwards the triplet and tree parent to AbstractTripletAdapter, and createProperties
 * adds one LeafProperty per code, each wrapping the field's value in an ObjectFormatter under a
 * key of class name plus field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class LocaleSelectorTripletAdapter extends AbstractTripletAdapter<LocaleSelectorTriplet> {    
    public LocaleSelectorTripletAdapter(LocaleSelectorTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * Codes are added in the order language, script, region, variant. Each field is read once,
     * when this method runs, and handed to its formatter.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet.mLanguageCode", new ObjectFormatter(mParsedTriplet.mLanguageCode)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet.mScriptCode", new ObjectFormatter(mParsedTriplet.mScriptCode)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet.mRegionCode", new ObjectFormatter(mParsedTriplet.mRegionCode)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.LocaleSelectorTriplet.mVariantCode", new ObjectFormatter(mParsedTriplet.mVariantCode)));
    }
}
