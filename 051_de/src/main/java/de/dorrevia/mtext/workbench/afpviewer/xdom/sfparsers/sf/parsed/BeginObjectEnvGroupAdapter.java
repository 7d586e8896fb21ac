/*
 * Parses an AFP leaf node as a BeginObjectEnvGroup at construction and exposes its mName and
 * mReplaceFirstGIDNameCharset values as two leaf properties through ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectEnvGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginObjectEnvGroupAdapter extends AbstractParsedSFAdapter<BeginObjectEnvGroup>
{
    public BeginObjectEnvGroupAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The parser comes from a static helper because a super call cannot use the instance.
        // Parse failures raise IOException here.
        super(getParser(leafNode));
    }

    private static BeginObjectEnvGroup getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginObjectEnvGroup(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectEnvGroup.mName", so it depends
        // on that class's package and name.
        addProperty(new LeafProperty(
            BeginObjectEnvGroup.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginObjectEnvGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
