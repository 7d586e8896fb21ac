/*
 * Parses an AFP leaf node as a BeginGraphicsObject at construction and exposes its mName and
 * mReplaceFirstGIDNameCharset values as two leaf properties through ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginGraphicsObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginGraphicsObjectAdapter extends AbstractParsedSFAdapter<BeginGraphicsObject>
{
    public BeginGraphicsObjectAdapter(AFPLeafNode leafNode) throws IOException
    {
        // getParser is static so it can run before the superclass constructor. A failed parse
        // throws IOException and no adapter results.
        super(getParser(leafNode));
    }

    private static BeginGraphicsObject getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginGraphicsObject(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginGraphicsObject.mName", so it follows
        // that class's package and name.
        addProperty(new LeafProperty(
            BeginGraphicsObject.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginGraphicsObject.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
