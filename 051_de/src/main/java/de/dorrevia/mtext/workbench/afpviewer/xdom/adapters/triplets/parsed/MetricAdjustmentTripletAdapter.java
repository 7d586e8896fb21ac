/*
 * Presents the metric adjustment values of a parsed MetricAdjustmentTriplet as leaf properties
 * beneath a tree parent. The constructor forwards the triplet and parent to
 * AbstractTripletAdapter. createProperties reads seven fields from the inherited mParsedTriplet
 * and adds one LeafProperty per field through addProperty, each keyed by the triplet's fully
 * qualified class name plus the field name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MetricAdjustmentTripletAdapter extends AbstractTripletAdapter<MetricAdjustmentTriplet> {    
    public MetricAdjustmentTripletAdapter(MetricAdjustmentTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * Only mUnitBase goes through EnumFormatter. The six numeric values after it use
     * PrimitiveTypeFormatter and come in pairs, X or horizontal first, for units per unit base,
     * uniform increment and baseline offset adjustment. A null mParsedTriplet throws
     * NullPointerException on the first read, before any property is added.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mUnitBase", new EnumFormatter(mParsedTriplet.mUnitBase)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mUnitsPerUnitBaseX", new PrimitiveTypeFormatter(mParsedTriplet.mUnitsPerUnitBaseX)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mUnitsPerUnitBaseY", new PrimitiveTypeFormatter(mParsedTriplet.mUnitsPerUnitBaseY)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mUniformIncrementHorizontal", new PrimitiveTypeFormatter(mParsedTriplet.mUniformIncrementHorizontal)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mUniformIncrementVertical", new PrimitiveTypeFormatter(mParsedTriplet.mUniformIncrementVertical)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mBaselineOffsetAdjustmentHorizontal", new PrimitiveTypeFormatter(mParsedTriplet.mBaselineOffsetAdjustmentHorizontal)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet.mBaselineOffsetAdjustmentVertical", new PrimitiveTypeFormatter(mParsedTriplet.mBaselineOffsetAdjustmentVertical)));
    }
}
