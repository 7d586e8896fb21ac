/*
 * Exposes a parsed finishing operation triplet as a set of named leaf properties under a tree
 * node. The constructor hands the triplet and its tree parent to AbstractTripletAdapter.
 * createProperties then reads six fields from the inherited mParsedTriplet and adds one
 * LeafProperty per field through addProperty. Each property pairs a key string, made of the
 * triplet's class name and field name, with a formatter that wraps the field's value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.IntArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FinishingOperationTripletAdapter extends AbstractTripletAdapter<FinishingOperationTriplet> {    
    public FinishingOperationTripletAdapter(FinishingOperationTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * Properties are added in a fixed order: type, option, reference corner or edge, count, axis
     * offset, positions. A null mParsedTriplet makes the first field read throw
     * NullPointerException before anything is added.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationType", new EnumFormatter(mParsedTriplet.mOperationType)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationOption", new EnumFormatter(mParsedTriplet.mOperationOption)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationReferenceCornerOrEdge", new EnumFormatter(mParsedTriplet.mOperationReferenceCornerOrEdge)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationCount", new ObjectFormatter(mParsedTriplet.mOperationCount)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationAxisOffset", new ObjectFormatter(mParsedTriplet.mOperationAxisOffset)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.mOperationPositions", new IntArrayFormatter(mParsedTriplet.mOperationPositions)));
    }
}
