/*
 * Shows one parsed Page Position Format 2 repeating group as a property node. getPropertyValue
 * returns null, so the node has no summary value, and all of its content comes from the six leaf
 * properties that createProperties adds. Each leaf is keyed by a string naming the parsed field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.pagepositionformat2;

import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class PGPRepeatingGroupObjectAdapter extends ObjectAdapter<PagePositionFormat2.PGPRepeatingGroup>{

    public PGPRepeatingGroupObjectAdapter(PagePositionFormat2.PGPRepeatingGroup describedClass) {
        super(describedClass);
    }

    @Override
    public String getPropertyName() {
        return "PGP Repeating Group";
    }

    @Override
    public String getPropertyValue() {
        return null;
    }

    @Override
    public void createProperties() {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mOffsetX", new PrimitiveTypeFormatter(mObject.mOffsetX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mOffsetY", new PrimitiveTypeFormatter(mObject.mOffsetY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mPageOrientation", new ObjectFormatter(mObject.mPageOrientation)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mSheetSideAndPartition", new EnumFormatter(mObject.mSheetSideAndPartition)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mPageFlags", new PrimitiveTypeFormatter(mObject.mPageFlags)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup.mPageModificationControlID", new ObjectFormatter(mObject.mPageModificationControlID)));
    }
}
