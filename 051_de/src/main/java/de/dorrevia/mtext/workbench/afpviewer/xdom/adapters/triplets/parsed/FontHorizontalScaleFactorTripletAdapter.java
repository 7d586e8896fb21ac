/*
 * Shows the single mHorizontalScale field of a parsed FontHorizontalScaleFactorTriplet as a leaf
 * property. The constructor forwards the triplet and tree parent to AbstractTripletAdapter, and
 * createProperties adds one LeafProperty whose formatter is a PrimitiveTypeFormatter over that
 * field, keyed by the triplet's class and field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FontHorizontalScaleFactorTripletAdapter extends AbstractTripletAdapter<FontHorizontalScaleFactorTriplet> {    
    public FontHorizontalScaleFactorTripletAdapter(FontHorizontalScaleFactorTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontHorizontalScaleFactorTriplet.mHorizontalScale", new PrimitiveTypeFormatter(mParsedTriplet.mHorizontalScale)));
    }
}
