/*
 * Parses an AFP leaf node as a BeginBarCodeObject once, at construction, and exposes its mName and
 * mReplaceFirstGIDNameCharset values as two leaf properties formatted by ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginBarCodeObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginBarCodeObjectAdapter extends AbstractParsedSFAdapter<BeginBarCodeObject>
{
    public BeginBarCodeObjectAdapter(AFPLeafNode leafNode) throws IOException
    {
        // getParser is static so it can run within the super call. An IOException from it stops
        // the adapter from being created.
        super(getParser(leafNode));
    }

    private static BeginBarCodeObject getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginBarCodeObject(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // Keys are the full class name plus the field name, such as
        // "de.dorrevia.mtext.afpbox.sf.parsed.BeginBarCodeObject.mName", so they depend on the
        // package and class name.
        addProperty(new LeafProperty(
            BeginBarCodeObject.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginBarCodeObject.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
