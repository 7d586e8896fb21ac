/*
 * Wraps one entry's byte payload and shows it as a hex dump under the property key "ioca.text".
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ByteArrayEntryAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

public class IOCADataAdapter extends ByteArrayEntryAdapter {

    public IOCADataAdapter(byte[] data) {
        super(data);
    }

    @Override
    public String getPropertyName() {
        return "ioca.data";
    }

    /**
     * Gives no value text of its own; the payload appears only through the hex dump child.
     */
    @Override
    public String getPropertyValue() {
        return null;
    }

    @Override
    public boolean addPropertiesToParent() {
        return true;
    }

    @Override
    public void createProperties() {
        // Commands recorded with a null payload, such as the end markers, produce no hex dump
        // child here.
        if (hasData()) {
            mBuilder.add(new HexDumpLeafProperty("ioca.text", new ByteArrayFormatter(mData)));
        }
    }

}
