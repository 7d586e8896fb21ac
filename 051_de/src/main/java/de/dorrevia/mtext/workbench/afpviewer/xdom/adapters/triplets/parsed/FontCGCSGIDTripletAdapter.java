/*
 * Exposes the mCharset field of a parsed FontCGCSGIDTriplet as a single leaf property. The
 * constructor passes the triplet and its tree parent to AbstractTripletAdapter, and
 * createProperties wraps the field's value in an ObjectFormatter under a key built from the
 * triplet's class and field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FontCGCSGIDTripletAdapter extends AbstractTripletAdapter<FontCGCSGIDTriplet> {    
    public FontCGCSGIDTripletAdapter(FontCGCSGIDTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontCGCSGIDTriplet.mCharset", new ObjectFormatter(mParsedTriplet.mCharset)));
    }
}
