/*
 * Parses an AFP leaf node as a BeginDocument when the adapter is constructed and exposes two of
 * its values as leaf properties. createProperties works only from the parsed object held in the
 * inherited mParsedSF and reads nothing from the node again.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginDocumentAdapter extends AbstractParsedSFAdapter<BeginDocument>
{
    public BeginDocumentAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The static getParser runs before the superclass constructor, as a super call requires. A
        // node that fails to parse raises IOException here.
        super(getParser(leafNode));
    }

    private static BeginDocument getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginDocument(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is built from BeginDocument's full class name, for example
        // "de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument.mName".
        addProperty(new LeafProperty(
            BeginDocument.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        // This value also goes through ObjectFormatter, so both properties use the same general
        // formatter rather than a type-specific one.
        addProperty(new LeafProperty(
            BeginDocument.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
