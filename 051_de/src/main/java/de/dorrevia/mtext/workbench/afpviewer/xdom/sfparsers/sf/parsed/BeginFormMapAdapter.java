/*
 * Parses an AFP leaf node as a BeginFormMap once, in the constructor, and exposes two of its
 * values as leaf properties. createProperties reads them from the inherited mParsedSF, so the node
 * is not parsed again when properties are built.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginFormMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginFormMapAdapter extends AbstractParsedSFAdapter<BeginFormMap>
{
    public BeginFormMapAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The static getParser is required because the super call must come first and cannot use
        // the instance. An IOException leaves no adapter.
        super(getParser(leafNode));
    }

    private static BeginFormMap getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginFormMap(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginFormMap.mName". It follows the class
        // name, not this adapter's name.
        addProperty(new LeafProperty(
            BeginFormMap.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        // The second key uses the same class-name prefix, ending in
        // ".mReplaceFirstGIDNameCharset", and is also shown through ObjectFormatter.
        addProperty(new LeafProperty(
            BeginFormMap.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
