package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPresentationTextObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginPresentationTextObjectAdapter is used to decode a Begin Presentation Text Object.
 */
public class BeginPresentationTextObjectAdapter extends AbstractParsedSFAdapter<BeginPresentationTextObject> {
	/**
	 * Create a new BeginPresentationTextObjectAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginPresentationTextObjectAdapter(AFPLeafNode leafNode) throws IOException {
		// getParser is static since only static code can run in the super() argument. If parsing
		// throws IOException, the constructor throws it too and no adapter results.
		super(BeginPresentationTextObjectAdapter.getParser(leafNode));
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
	private static BeginPresentationTextObject getParser(AFPLeafNode leafNode) throws IOException {
		// A fresh StructuredFieldAccessorFactory wraps the leaf node, and the
		// BeginPresentationTextObject parser reads from that accessor.
		return new BeginPresentationTextObject(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Presentation Text Object.
	 */
	@Override
	public void createProperties() {
		// Keys join the parser's fully qualified class name and the field name. For example,
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginPresentationTextObject.mName" changes if that
		// class is moved or renamed.
		addProperty(new LeafProperty(BeginPresentationTextObject.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginPresentationTextObject.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
