/*
 * Shows one image-content entry as a tree node named after the upper-cased command constant. The
 * value combines a hex preview of the paired adapter's bytes with the command text and the
 * parameters. The properties add a full hex dump, then one row per parameter. The bytes are read
 * straight from the paired adapter's protected field, which is reachable because both classes
 * share a package.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafPropertyUntouched;

import java.util.List;

public class EntryIOCAAdapter extends AdapterWithProperties {

    private final EntryIOCAHandler.EntryIOCA mEntry;
    private final ByteArrayEntryAdapter mByteArrayEntryAdapter;

    public EntryIOCAAdapter(EntryIOCAHandler.EntryIOCA entry, ByteArrayEntryAdapter decodedText) {
        mEntry = entry;
        mByteArrayEntryAdapter = decodedText;
    }

    @Override
    public String getPropertyName() {
        return mEntry.getCommand() != null ? mEntry.getCommand().name().toUpperCase() : "";
    }

    @Override
    public String getPropertyValue() {
        if (mByteArrayEntryAdapter.hasData()) {
            String data = HexDataUtil.bytesToHex(mByteArrayEntryAdapter.mData, 20).toUpperCase();

            if (mEntry.getParameters().isEmpty()) {
                // With no parameters the value is the hex text alone. Otherwise it reads like "Cmd
                // (a = 1, b = 2) Data: 0A1B".
                return data;
            } else {
                return String.format("%s %s Data: %s",mEntry.getCommand() != null ? mEntry.getCommand().toString() : "", (mEntry.getParameters() != null && !mEntry.getParameters().isEmpty()) ? "("+mEntry.parametersAsString()+")":"", data);
            }
        } else {
            // Without bytes only the command text and the bracketed parameter list remain, for
            // example "Cmd (a = 1)".
            return String.format("%s %s",mEntry.getCommand() != null ? mEntry.getCommand().toString() : "", (mEntry.getParameters() != null && !mEntry.getParameters().isEmpty()) ? "("+mEntry.parametersAsString()+")":"");
        }
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        if (mEntry.getData() != null) {
            mBuilder.add(new HexDumpLeafProperty("ioca.text", new ByteArrayFormatter(mByteArrayEntryAdapter.mData)));
        }

        // Rows follow the order the parameters were passed to the entry, each labelled with the
        // parameter name and showing its value text unchanged.
        for (IOCAParameters param : (List<IOCAParameters>) mEntry.getParameters()) {
            mBuilder.add(new LeafPropertyUntouched(param.getParameter(), param.getValue()));
        }

    }

}
