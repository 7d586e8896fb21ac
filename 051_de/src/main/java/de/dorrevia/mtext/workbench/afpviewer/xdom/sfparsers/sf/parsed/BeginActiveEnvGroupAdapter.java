/*
 * Parses an AFP leaf node as a BeginActiveEnvGroup and exposes two of its values, mName and
 * mReplaceFirstGIDNameCharset, as leaf properties. Parsing happens once, in the constructor, and
 * createProperties only reads the inherited mParsedSF.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginActiveEnvGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginActiveEnvGroupAdapter extends AbstractParsedSFAdapter<BeginActiveEnvGroup>
{
    public BeginActiveEnvGroupAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The parser comes from a static helper because a super call cannot use the instance. If
        // that helper throws an IOException, construction fails.
        super(getParser(leafNode));
    }

    private static BeginActiveEnvGroup getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginActiveEnvGroup(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // This key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginActiveEnvGroup.mName".
        addProperty(new LeafProperty(
            BeginActiveEnvGroup.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        // This key uses the same class-name prefix as the one above, so both keys change if
        // BeginActiveEnvGroup is renamed or moved.
        addProperty(new LeafProperty(
            BeginActiveEnvGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
