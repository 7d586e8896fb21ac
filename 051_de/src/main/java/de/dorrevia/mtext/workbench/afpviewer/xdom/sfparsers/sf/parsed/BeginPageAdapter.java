package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginPageAdapter is used to decode a Begin Page.
 */
public class BeginPageAdapter extends AbstractParsedSFAdapter<BeginPage> {
	/**
	 * Create a new BeginPageAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginPageAdapter(AFPLeafNode leafNode) throws IOException {
		super(BeginPageAdapter.getParser(leafNode));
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
	private static BeginPage getParser(AFPLeafNode leafNode) throws IOException {
		return new BeginPage(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Page.
	 */
	@Override
	public void createProperties() {
		// Keys follow the pattern parser class name + "." + field, for example
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginPage.mName". A package or class rename alters
		// them.
		addProperty(new LeafProperty(BeginPage.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginPage.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
