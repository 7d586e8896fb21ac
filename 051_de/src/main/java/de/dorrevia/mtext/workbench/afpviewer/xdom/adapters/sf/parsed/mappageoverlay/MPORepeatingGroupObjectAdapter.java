/*
 * Shows one parsed repeating group of a Map Page Overlay as a property node with no value of its
 * own. Its two fields appear as leaf properties, each keyed by a string that names the parsed
 * field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mappageoverlay;

import de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class MPORepeatingGroupObjectAdapter extends ObjectAdapter<MapPageOverlay.MPORepeatingGroup>{

    public MPORepeatingGroupObjectAdapter(MapPageOverlay.MPORepeatingGroup describedClass) {
        super(describedClass);
    }

    @Override
    public String getPropertyName() {
        return "MPO Repeating Group";
    }

    @Override
    public String getPropertyValue() {
        return null;
    }

    @Override
    public void createProperties() {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay.MPORepeatingGroup.mResourceObjectReference", new ObjectFormatter(mObject.mResourceObjectReference)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay.MPORepeatingGroup.mResourceLocalID", new PrimitiveTypeFormatter(mObject.mResourceLocalID)));
    }
}
