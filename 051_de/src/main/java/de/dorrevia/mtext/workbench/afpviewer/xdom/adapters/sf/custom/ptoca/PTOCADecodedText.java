/*
 * Holds raw PTOCA text bytes and shows them decoded in several charsets. createProperties adds one
 * DecodableDataProperty for each favourite charset name stored in the plugin preferences, in the
 * order the preferences return them. The node itself has no value and asks for its properties to
 * go to the parent.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ByteArrayEntryAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.DecodableDataProperty;

import java.nio.charset.Charset;

public class PTOCADecodedText extends ByteArrayEntryAdapter {

    public PTOCADecodedText(byte[] data) {
        super(data);
    }

    @Override
    public String getPropertyName() {
        return "ptoca.decoded.text";
    }

    @Override
    public String getPropertyValue() {
        // The node carries no value of its own; the decoded text appears only in the properties
        // that createProperties adds.
        return null;
    }

    @Override
    public boolean addPropertiesToParent() {
        return true;
    }
    
    @Override
    public void createProperties() {
        // With no data, no decoded views are added at all, not even empty ones.
        if (!hasData()) {
            return;
        }
        String[] favouriteCharsetsNames = AFPViewerPlugin.getPreferences().getFavouriteCharsetsNames(true);
        for (String charsetName : favouriteCharsetsNames) {
            // Charset.forName throws for an unknown or illegal name, so a bad preference entry
            // stops the loop and the rest of the charsets are not added.
            mBuilder.add(new DecodableDataProperty(mData, Charset.forName(charsetName)));
        }
    }
}
