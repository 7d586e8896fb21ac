/*
 * Presents the unit bases and units per unit base of a parsed MeasurementUnitsTriplet as leaf
 * properties. The constructor forwards the triplet and tree parent to AbstractTripletAdapter.
 * createProperties reads four fields from the inherited mParsedTriplet and adds one LeafProperty
 * per field through addProperty.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MeasurementUnitsTripletAdapter extends AbstractTripletAdapter<MeasurementUnitsTriplet> {    
    public MeasurementUnitsTripletAdapter(MeasurementUnitsTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * Both unit bases, X then Y, go through EnumFormatter, followed by both unit counts, X then Y,
     * through PrimitiveTypeFormatter. Each key is a string literal, so it stays fixed if the
     * triplet's field is renamed.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet.mUnitBaseX", new EnumFormatter(mParsedTriplet.mUnitBaseX)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet.mUnitBaseY", new EnumFormatter(mParsedTriplet.mUnitBaseY)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet.mUnitsPerUnitBaseX", new PrimitiveTypeFormatter(mParsedTriplet.mUnitsPerUnitBaseX)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet.mUnitsPerUnitBaseY", new PrimitiveTypeFormatter(mParsedTriplet.mUnitsPerUnitBaseY)));
    }
}
