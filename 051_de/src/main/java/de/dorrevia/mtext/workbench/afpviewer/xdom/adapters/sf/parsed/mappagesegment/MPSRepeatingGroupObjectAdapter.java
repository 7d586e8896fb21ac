/*
 * Shows one parsed Map Page Segment repeating group as a property node with no value of its own.
 * Its single field, the page segment name, appears as a leaf property whose key names the parsed
 * field and whose value goes through a general object formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mappagesegment;

import de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MPSRepeatingGroupObjectAdapter extends ObjectAdapter<MapPageSegment.MPSRepeatingGroup>{

    public MPSRepeatingGroupObjectAdapter(MapPageSegment.MPSRepeatingGroup describedClass) {
        super(describedClass);
    }

    @Override
    public String getPropertyName() {
        return "MPS Repeating Group";
    }

    @Override
    public String getPropertyValue() {
        return null;
    }

    @Override
    public void createProperties() {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment.MPSRepeatingGroup.mPageSegmentName", new ObjectFormatter(mObject.mPageSegmentName)));
    }
}
