/*
 * Parses an AFP leaf node as a BeginDocumentEnvGroup at construction and exposes its mName and
 * mReplaceFirstGIDNameCharset values as two leaf properties through ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocumentEnvGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginDocumentEnvGroupAdapter extends AbstractParsedSFAdapter<BeginDocumentEnvGroup>
{
    public BeginDocumentEnvGroupAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The parser is built by a static method because it is needed as the super argument. Parse
        // failures surface as IOException from this constructor.
        super(getParser(leafNode));
    }

    private static BeginDocumentEnvGroup getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginDocumentEnvGroup(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginDocumentEnvGroup.mName", taken from
        // the parsed class's full name.
        addProperty(new LeafProperty(
            BeginDocumentEnvGroup.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginDocumentEnvGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
