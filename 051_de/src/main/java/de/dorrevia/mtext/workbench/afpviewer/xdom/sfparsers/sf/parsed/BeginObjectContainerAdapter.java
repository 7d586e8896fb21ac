/*
 * Parses an AFP leaf node as a BeginObjectContainer once, at construction, and exposes two of its
 * values as leaf properties. createProperties reads the inherited mParsedSF and does not parse the
 * node again.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginObjectContainerAdapter extends AbstractParsedSFAdapter<BeginObjectContainer>
{
    public BeginObjectContainerAdapter(AFPLeafNode leafNode) throws IOException
    {
        // getParser must be static because it runs within the super call, before the instance
        // exists. An IOException means no adapter is made.
        super(getParser(leafNode));
    }

    private static BeginObjectContainer getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginObjectContainer(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer.mName", which depends
        // on the class's package and name.
        addProperty(new LeafProperty(
            BeginObjectContainer.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        // The second key uses the same class-name prefix, ending in
        // ".mReplaceFirstGIDNameCharset", and its value also goes through ObjectFormatter.
        addProperty(new LeafProperty(
            BeginObjectContainer.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
