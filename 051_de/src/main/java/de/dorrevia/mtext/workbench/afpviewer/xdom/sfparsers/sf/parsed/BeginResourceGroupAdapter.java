package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginResourceGroupAdapter is used to decode a Begin Resource Group SF.
 */
public class BeginResourceGroupAdapter extends AbstractParsedSFAdapter<BeginResourceGroup> {
	/**
	 * Create a new BeginResourceGroupAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginResourceGroupAdapter(AFPLeafNode leafNode) throws IOException {
		// Parsing runs in the super() argument, so it needs a static method. A failure throws
		// IOException out of the constructor.
		super(BeginResourceGroupAdapter.getParser(leafNode));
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
	private static BeginResourceGroup getParser(AFPLeafNode leafNode) throws IOException {
		// The accessor built by a new factory over the leaf node is the BeginResourceGroup
		// parser's only input.
		return new BeginResourceGroup(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Resource Group SF.
	 */
	@Override
	public void createProperties() {
		// Keys are parser class name + "." + field, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceGroup.mName". They change if the class
		// moves.
		addProperty(new LeafProperty(BeginResourceGroup.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginResourceGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
