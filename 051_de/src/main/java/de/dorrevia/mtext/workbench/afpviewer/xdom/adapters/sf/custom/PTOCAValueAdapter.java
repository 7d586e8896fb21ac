/*
 * Groups the decoded text-control entries of one field under a single node. build wraps each entry
 * in an EntryAdapter paired with a PTOCADecodedText over the entry's bytes. The value reports the
 * number of child rows through formatSize.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca.PTOCADecodedText;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.List;

public class PTOCAValueAdapter extends AdapterWithProperties {

    private List<EntryHandler.Entry> mEntries;
    /**
     * Counts rows appended through addProperty, so the reported size includes them alongside the
     * wrapped entries.
     */
    private int mAddedProperty = 0;

    public PTOCAValueAdapter(List<EntryHandler.Entry> data) {
        mEntries = data;
    }

    public void build() {
        for (EntryHandler.Entry entry : mEntries) {
            mBuilder.add(new EntryAdapter(entry, new PTOCADecodedText(entry.getData())));
        }
    }

    @Override
    public String getPropertyName()
    {
        return Messages.getXDomCustomString("ptoca.title");
    }

    @Override
    public String getPropertyValue()
    {
        // For 3 entries and 1 extra row, formatSize receives 4.
        return formatSize(mEntries.size() + mAddedProperty);
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        this.build();
    }

    public void addProperty(Property property) {
        this.mBuilder.add(property);
        mAddedProperty++;
    }

}
