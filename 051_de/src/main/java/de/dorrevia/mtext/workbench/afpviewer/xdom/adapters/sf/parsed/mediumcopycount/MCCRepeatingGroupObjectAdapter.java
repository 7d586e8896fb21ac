/*
 * Shows one parsed Medium Copy Count repeating group as a property node with no value of its own.
 * The node's content is three primitive-valued leaf properties, each keyed by a string that names
 * the parsed field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mediumcopycount;

import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MCCRepeatingGroupObjectAdapter extends ObjectAdapter<MediumCopyCount.MCCRepeatingGroup>{

    public MCCRepeatingGroupObjectAdapter(MediumCopyCount.MCCRepeatingGroup describedClass) {
        super(describedClass);
    }

    @Override
    public String getPropertyName() {
        return "MCC Repeating Group";
    }

    @Override
    public String getPropertyValue() {
        return null;
    }

    @Override
    public void createProperties() {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount.MCCRepeatingGroup.mStartCopyNumber", new PrimitiveTypeFormatter(mObject.mStartCopyNumber)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount.MCCRepeatingGroup.mEndCopyNumber", new PrimitiveTypeFormatter(mObject.mEndCopyNumber)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount.MCCRepeatingGroup.mMediumModificationControlID", new PrimitiveTypeFormatter(mObject.mMediumModificationControlID)));
    }
}
