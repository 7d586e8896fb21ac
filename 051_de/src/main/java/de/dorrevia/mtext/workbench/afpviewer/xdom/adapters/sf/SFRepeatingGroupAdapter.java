package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;

import java.util.List;

/**
 * The repeating groups of a structured field: one node with the number of groups, and one
 * numbered {@link SFRepeatingGroupElementAdapter} child per group, in the field's order.
 *
 * @param <T> the type of the repeating groups
 */
public class SFRepeatingGroupAdapter<T> extends ObjectAdapter<List<T>> {

    public SFRepeatingGroupAdapter(List<T> repeatingGroups) {
        super(repeatingGroups);
    }

    @Override
    public String getPropertyName() {
        return Messages.getXDomCustomString("sfContent.sfRepeatingGroups");
    }

    @Override
    public String getPropertyValue() {
        return Adapter.formatSize(mObject == null ? 0 : mObject.size());
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        if (mObject != null) {
            int index = 0;
            for (T group : mObject) {
                mBuilder.add(new SFRepeatingGroupElementAdapter<T>(group, index++));
            }
        }
    }
}
