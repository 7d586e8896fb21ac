/*
 * Parses an AFP leaf node as a BeginImageObject when the adapter is created and exposes two of its
 * values as leaf properties. createProperties reads only the inherited mParsedSF and does not
 * touch the node again.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginImageObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginImageObjectAdapter extends AbstractParsedSFAdapter<BeginImageObject>
{
    public BeginImageObjectAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The parser is produced by a static method because code inside a super call cannot use
        // the instance. An IOException here stops construction.
        super(getParser(leafNode));
    }

    private static BeginImageObject getParser(AFPLeafNode leafNode) throws IOException
    {
        // Each call makes a new StructuredFieldAccessorFactory, and the accessor it builds for the
        // node goes straight into the BeginImageObject constructor.
        return new BeginImageObject(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginImageObject.mName". Both values use
        // ObjectFormatter.
        addProperty(new LeafProperty(
            BeginImageObject.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginImageObject.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
