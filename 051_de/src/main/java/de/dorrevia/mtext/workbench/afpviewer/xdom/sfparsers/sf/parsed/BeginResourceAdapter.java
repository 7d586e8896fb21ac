package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.BeginResourceLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * The BeginResourceAdapter is used to decode a Begin Resource SF.
 */
public class BeginResourceAdapter extends AbstractParsedSFAdapter<BeginResource> {
	/**
	 * Create a new BeginResourceAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginResourceAdapter(AFPLeafNode leafNode) throws IOException {
		// The static helper runs in the super() argument, before this adapter exists. A parse
		// IOException escapes the constructor.
		super(BeginResourceAdapter.getParser(leafNode));
	}

	/**
	 * Return the parser instance corresponding to the leaf node
	 *
	 * @param leafNode the leaf node to extract the parser for
	 *
	 * @return the parser corresponding to the leaf node
	 *
	 * @throws IOException if the parser could not be created
	 */
	private static BeginResource getParser(AFPLeafNode leafNode) throws IOException {
		// Each call makes its own factory. The accessor it builds from the leaf node is what the
		// BeginResource parser reads.
		return new BeginResource(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Resource SF.
	 */
	@Override
	public void createProperties() {
		// Keys use the parser's fully qualified name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginResource.mName". Moving or renaming that class
		// changes both keys.
		addProperty(new LeafProperty(BeginResource.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginResource.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}

	/**
	 * Return the label for this Begin Resource SF
	 *
	 * @return the label
	 */
	@Override
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// Labelling is delegated to a new BeginResourceLabelFactory on every call. It receives the
		// parsed field together with the node and the page number resolver passed in.
		return new BeginResourceLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}
}
