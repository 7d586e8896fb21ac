/*
 * Property node for a list of parsed repeating groups. Its value is the formatted group count, and
 * its children are one element adapter per group. The constructor builds all of the children
 * eagerly, so createProperties has nothing to do. Equality and hashing are based on both the
 * source list and the built adapter list.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class RepeatingGroupAdapter extends Adapter implements Property{

    private final List<ParsedRepeatingGroupInfo> mRepeatingGroups;
    /**
     * Filled once in the constructor and then returned as is by both getProperties and
     * getRepeatingGroupElementAdapters.
     */
    private final List<RepeatingGroupElementAdapter> mRepeatingGroupElementAdapters = new ArrayList<RepeatingGroupElementAdapter>();
    
    public RepeatingGroupAdapter(List<ParsedRepeatingGroupInfo> repeatingGroups, TreeItem treeParent, StructureErrorHandler structureErrorHandler, AFPNode afpNode) {
        mRepeatingGroups = repeatingGroups;
        int i = 0;
        // Gives each element adapter its zero-based position in list order. The tree parent, error
        // handler and AFP node are passed to each adapter unchanged.
        for (ParsedRepeatingGroupInfo parsedRepeatingGroupInfo : mRepeatingGroups) {
            mRepeatingGroupElementAdapters.add(new RepeatingGroupElementAdapter(parsedRepeatingGroupInfo, i, treeParent, structureErrorHandler, afpNode));
            i++;
        }
    }

    @Override
    public void createProperties() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<RepeatingGroupElementAdapter> getProperties() {
        // Returns the live internal list, not a copy, so callers share the same adapters.
        return mRepeatingGroupElementAdapters;
    }

    @Override
    public String getPropertyName() {
        return Messages.getXDomCustomString("tripletInfo.repeatingGroup");
    }

    @Override
    public String getPropertyValue() {
        // Shows the number of groups given to the constructor, not the number of child adapters,
        // although the two counts are equal.
        return Adapter.formatSize(mRepeatingGroups.size());
    }

    @Override
    public boolean hasProperties() {
        // True only when at least one repeating group was given.
        return !mRepeatingGroupElementAdapters.isEmpty();
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public boolean hasCustomPropertyDescriptor() {
        return false;
    }

    @Override
    public IPropertyDescriptor getCustomPropertyDescriptor(String category) {
        return null;
    }

    public List<RepeatingGroupElementAdapter> getRepeatingGroupElementAdapters() {
        return mRepeatingGroupElementAdapters;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mRepeatingGroupElementAdapters == null) ? 0 : mRepeatingGroupElementAdapters.hashCode());
        result = prime * result + ((mRepeatingGroups == null) ? 0 : mRepeatingGroups.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RepeatingGroupAdapter other = (RepeatingGroupAdapter) obj;
        if (mRepeatingGroupElementAdapters == null) {
            if (other.mRepeatingGroupElementAdapters != null)
                return false;
        } else if (!mRepeatingGroupElementAdapters.equals(other.mRepeatingGroupElementAdapters))
            return false;
        if (mRepeatingGroups == null) {
            if (other.mRepeatingGroups != null)
                return false;
        } else if (!mRepeatingGroups.equals(other.mRepeatingGroups))
            return false;
        return true;
    }
}
