/*
 * Presents one tag logical element field. The constructor parses the leaf node's structured field
 * into a TagLogicalElement and hands it to the superclass. The label comes from a
 * TagLogicalElementLabelFactory, and the properties show the attribute's name and value as rows
 * with preview. An IOException from building the accessor or parsing propagates out of the
 * constructor.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.TagLogicalElementLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafPropertyWithPreview;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class TagLogicalElementAdapter extends AbstractParsedSFAdapter<TagLogicalElement>
{

    public TagLogicalElementAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Static because it runs inside the super call, before this instance is initialised. It builds
	 * a field accessor for the leaf node and parses it.
	 */
	private static TagLogicalElement getParser(AFPLeafNode leafNode) throws IOException
	{
		return new TagLogicalElement(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver)
	{
		TagLogicalElementLabelFactory tagLogicalElementLabelFactory = new TagLogicalElementLabelFactory();
		return tagLogicalElementLabelFactory.build(builder, mParsedSF, afpNode, pageNumberResolver);
	}

    @Override
	public void createProperties() {

        // Both rows read triplets filled during parsing, so the parsed field must carry an
        // attribute name and an attribute value.
        this.mBuilder.add(new LeafPropertyWithPreview("tle.name", new ObjectFormatter(mParsedSF.mAttributeNameFQNTriplet.mValue.getName())));

        this.mBuilder.add(new LeafPropertyWithPreview("tle.value", new ObjectFormatter(mParsedSF.mAttributeValueTriplet.mAttributeValue)));

    }

}
