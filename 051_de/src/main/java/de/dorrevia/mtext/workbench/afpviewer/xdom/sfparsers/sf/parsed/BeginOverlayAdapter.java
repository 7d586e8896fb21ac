package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginOverlayAdapter is used to decode a Begin Overlay.
 */
public class BeginOverlayAdapter extends AbstractParsedSFAdapter<BeginOverlay> {
	/**
	 * Create a new BeginOverlayAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginOverlayAdapter(AFPLeafNode leafNode) throws IOException {
		// getParser must be static because no instance method can run before super() returns. A
		// parse failure leaves as IOException, so no adapter is ever built.
		super(BeginOverlayAdapter.getParser(leafNode));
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
	private static BeginOverlay getParser(AFPLeafNode leafNode) throws IOException {
		// A new accessor factory is made on every call. The parser reads only the accessor built
		// from this leaf node.
		return new BeginOverlay(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Overlay.
	 */
	@Override
	public void createProperties() {
		// The key is the parser's fully qualified class name plus the field name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay.mName". Moving or renaming BeginOverlay
		// changes every key.
		addProperty(new LeafProperty(BeginOverlay.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginOverlay.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)                ));
	}
}
