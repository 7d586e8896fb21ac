package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPageSegment;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginPageSegmentAdapter is used to decode a Begin Page Segment.
 */
public class BeginPageSegmentAdapter extends AbstractParsedSFAdapter<BeginPageSegment> {
	/**
	 * Create a new BeginPageSegmentAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginPageSegmentAdapter(AFPLeafNode leafNode) throws IOException {
		// Parsing happens inside the super() argument, so it runs before any field of this adapter
		// is set. A failure propagates as IOException.
		super(BeginPageSegmentAdapter.getParser(leafNode));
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
	private static BeginPageSegment getParser(AFPLeafNode leafNode) throws IOException {
		// The accessor built from the leaf node is the only input the BeginPageSegment parser
		// receives here. A new factory is made on each call.
		return new BeginPageSegment(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Page Segment.
	 */
	@Override
	public void createProperties() {
		// The key is the parser's class name, not this adapter's, plus the field name:
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginPageSegment.mName".
		addProperty(new LeafProperty(BeginPageSegment.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginPageSegment.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
