/*
 * Shows the payload of a no-operation field as a node with no value and a label from the messages.
 * Its rows start with a raw hex dump, followed by one decoded-text row per charset in the
 * favourite-charsets preference. Implementing PropertyAggregator lets other code append further
 * rows through addProperty.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.PropertyAggregator;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.DecodableDataProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.nio.charset.Charset;
import java.util.Map;

public class NoOperationDataAdapter extends AdapterWithProperties implements PropertyAggregator {

    private final byte[] mData;

    public NoOperationDataAdapter(byte[] mData) {
        this.mData = mData;
    }

    @Override
    public String getPropertyName()
    {
        return Messages.getXDomCustomString("nop.value.decodedPrefix");
    }

    @Override
    public String getPropertyValue()
    {
        return null;
    }

    @Override
    public void addProperty(Property property) {
        mBuilder.add(property);
    }

    @Override
    public boolean addPropertiesToParent() {
        return true;
    }

    @Override
    public void createProperties() {

        // The raw dump is added before any decoded rows, so it always comes first.
        this.addProperty(new HexDumpLeafProperty("nop.value.raw", new ByteArrayFormatter(mData)));

        Map<String, Boolean> favouriteCharsets = AFPViewerPlugin.getPreferences().getFavouriteCharsets(true);
        for (Map.Entry<String, Boolean> entry : favouriteCharsets.entrySet()) {
            String charsetName = entry.getKey();
            // Charset.forName throws for a name the runtime does not know, so each preference key
            // must be a valid charset name. The map's Boolean values are not read here.
            this.addProperty(new DecodableDataProperty(mData, Charset.forName(charsetName)));
        }
    }

}
