/*
 * Parses an AFP leaf node as a BeginNamedPageGroup and exposes its mName and
 * mReplaceFirstGIDNameCharset values as leaf properties. It also supplies its own label. Both
 * createProperties and getLabel use the object parsed once in the constructor and held in the
 * inherited mParsedSF, so the label and the properties come from the same parse.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.BeginNamedPageGroupLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class BeginNamedPageGroupAdapter extends AbstractParsedSFAdapter<BeginNamedPageGroup>
{
    public BeginNamedPageGroupAdapter(AFPLeafNode leafNode) throws IOException
    {
        // The static getParser runs before the superclass constructor, as the super call needs.
        // Parse errors end construction with IOException.
        super(getParser(leafNode));
    }

    private static BeginNamedPageGroup getParser(AFPLeafNode leafNode) throws IOException
    {
        return new BeginNamedPageGroup(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // The key is "de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup.mName", built from
        // the parsed class's full name.
        addProperty(new LeafProperty(
            BeginNamedPageGroup.class.getName() + ".mName",
            new ObjectFormatter(mParsedSF.mName)));
        addProperty(new LeafProperty(
            BeginNamedPageGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
            new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)));
    }

    /**
     * The label comes from a BeginNamedPageGroupLabelFactory, which receives the parsed group
     * together with the builder, the node and the page number resolver. A new factory is created
     * on each call, so no factory state carries over between labels.
     */
    @Override
    public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver)
    {
        return new BeginNamedPageGroupLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
    }
}
