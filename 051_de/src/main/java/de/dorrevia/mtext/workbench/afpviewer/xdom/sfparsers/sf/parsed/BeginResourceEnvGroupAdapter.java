package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceEnvGroup;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginResourceEnvGroupAdapter is used to decode a Begin Resource Environment Group SF.
 */
public class BeginResourceEnvGroupAdapter extends AbstractParsedSFAdapter<BeginResourceEnvGroup> {
	/**
	 * Create a new BeginResourceEnvGroupAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginResourceEnvGroupAdapter(AFPLeafNode leafNode) throws IOException {
		// The parser must be built before super() can run, which is why getParser is static. An
		// IOException during parsing means no adapter is created.
		super(BeginResourceEnvGroupAdapter.getParser(leafNode));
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
	private static BeginResourceEnvGroup getParser(AFPLeafNode leafNode) throws IOException {
		// A fresh accessor factory is created per call and applied to the leaf node. The
		// BeginResourceEnvGroup parser reads that accessor.
		return new BeginResourceEnvGroup(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Resource Environment Group SF.
	 */
	@Override
	public void createProperties() {
		// The key combines the parser's class name and field name:
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceEnvGroup.mName". A rename of the class
		// changes it.
		addProperty(new LeafProperty(BeginResourceEnvGroup.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginResourceEnvGroup.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
