package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPrintFile;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

/**
 * The BeginPrintFileAdapter is used to decode a Begin Print File.
 */
public class BeginPrintFileAdapter extends AbstractParsedSFAdapter<BeginPrintFile> {
	/**
	 * Create a new BeginPrintFileAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public BeginPrintFileAdapter(AFPLeafNode leafNode) throws IOException {
		// The parser has to exist before super() runs, hence the static helper. Its IOException
		// ends construction.
		super(BeginPrintFileAdapter.getParser(leafNode));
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
	private static BeginPrintFile getParser(AFPLeafNode leafNode) throws IOException {
		// A new factory per call builds the accessor over the leaf node that the BeginPrintFile
		// parser reads.
		return new BeginPrintFile(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the Begin Print File.
	 */
	@Override
	public void createProperties() {
		// The key is built as parser class name + "." + field, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.BeginPrintFile.mName". Renaming BeginPrintFile changes
		// it.
		addProperty(new LeafProperty(BeginPrintFile.class.getName() + ".mName",
				                     new ObjectFormatter(mParsedSF.mName)                                 ));
		addProperty(new LeafProperty(BeginPrintFile.class.getName() + ".mReplaceFirstGIDNameCharset",
				                     new ObjectFormatter(mParsedSF.mReplaceFirstGIDNameCharset)           ));

	}
}
