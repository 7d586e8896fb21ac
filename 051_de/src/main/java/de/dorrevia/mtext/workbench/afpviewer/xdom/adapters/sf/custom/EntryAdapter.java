/*
 * Shows one decoded entry as a tree node. The name is the command constant's name in upper case.
 * The value is the text decoded by the paired byte-array adapter, or, when that adapter has no
 * bytes, the command's toString followed by its arguments in parentheses. The properties list the
 * command, its description and the arguments, then the paired adapter's own children.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafPropertyUntouched;

import java.io.UnsupportedEncodingException;

public class EntryAdapter extends AdapterWithProperties {

    private final EntryHandler.Entry mEntry;
    private final ByteArrayEntryAdapter mByteArrayEntryAdapter;

    public EntryAdapter(EntryHandler.Entry entry, ByteArrayEntryAdapter decodedText) {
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

            try {
                return mByteArrayEntryAdapter.getDecodedText();
            } catch (UnsupportedEncodingException e) {
                AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
            }

        } else {
            // For a command printing "Set Font" with arguments "1" and "2", this gives "Set Font
            // (1, 2)". With no arguments the format still leaves a trailing space.
            return String.format("%s %s",mEntry.getCommand() != null ? mEntry.getCommand().toString() : "", (mEntry.getArguments() != null && !mEntry.getArguments().isEmpty()) ? "("+mEntry.argumentsAsString()+")":"");
        }
        // Reached only when the preferred charset name is not supported. The error is logged and
        // the node gets no value.
        return null;
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {
        if (mEntry.getCommand() != null) {
            mBuilder.add(new LeafProperty("command",mEntry.getCommand() != null ? mEntry.getCommand().name().toUpperCase() : ""));
            mBuilder.add(new LeafProperty("command.description", mEntry.getCommand().toString()));
        }
        // The arguments row is added even without a command or arguments, and then it shows the
        // empty string that argumentsAsString returns.
        mBuilder.add(new LeafPropertyUntouched(Messages.getXDomCustomString("arguments"), mEntry.argumentsAsString()));


        mBuilder.addAllChildren(mByteArrayEntryAdapter);

    }

}
