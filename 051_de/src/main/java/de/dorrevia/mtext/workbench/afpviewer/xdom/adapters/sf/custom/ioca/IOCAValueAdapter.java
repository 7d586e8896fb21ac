/*
 * Groups a list of recorded IOCA entries under one titled node. Each entry becomes an
 * EntryIOCAAdapter whose payload is shown by an IOCADataAdapter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryIOCAAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryIOCAHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.List;

public class IOCAValueAdapter extends AdapterWithProperties {

    private final List<EntryIOCAHandler.EntryIOCA> mEntriesIOCA;
    /**
     * Counts the extra properties added through addProperty, so the displayed size also covers
     * them.
     */
    private int mAddedProperty = 0;

    public IOCAValueAdapter(List<EntryIOCAHandler.EntryIOCA> entriesIOCA) {
        mEntriesIOCA = entriesIOCA;
    }

    public void build() {
        for (EntryIOCAHandler.EntryIOCA entry : mEntriesIOCA) {
            mBuilder.add(new EntryIOCAAdapter(entry, new IOCADataAdapter(entry.getData())));
        }
    }

    @Override
    public String getPropertyName() {
        return Messages.getXDomCustomString("ioca.title");
    }

    @Override
    public String getPropertyValue() {
        // For example, 3 entries plus one unfinished-command marker give formatSize(4).
        return formatSize(mEntriesIOCA.size() + mAddedProperty);
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        build();
    }

    /**
     * Package callers use this to add a property beyond the entries. ImagePictureDataAdapter adds
     * its unfinished-command marker this way.
     */
    protected void addProperty(Property property) {
        mBuilder.add(property);
        mAddedProperty++;
    }

}
