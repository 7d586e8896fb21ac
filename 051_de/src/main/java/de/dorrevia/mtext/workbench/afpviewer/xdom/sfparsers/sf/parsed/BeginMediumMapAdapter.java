/*
 * Parses an AFP leaf node as a BeginMediumMap at construction and exposes its mName and
 * mReplaceFirstGIDNameCharset values as two leaf properties formatted by ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginMediumMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BeginMediumMapAdapter extends AbstractParsedSFAdapter<BeginMediumMap>
{
    public BeginMediumMapAdapter(AFPLeafNode leafNode) throws IOException
    {
        // getParser is static so it can supply the super argument. If parsing fails, IOException
        // propagates and no adapter is built.
        super(getParser(leafNode));
    }

    private static BeginMediumMap getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginMediumMap(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is the full BeginMediumMap class name plus ".mName", so renaming or moving that
        // class changes the key.
        addProperty(new LeafProperty(
            BeginMediumMap.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginMediumMap.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }
}
