package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePage;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.IncludePageLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * The IncludePageAdapter is used to decode a Include Page SF.
 */
public class IncludePageAdapter extends AbstractParsedSFAdapter<IncludePage> {
	/**
	 * Create a new IncludePageAdapter instance from a leaf node.
	 *
	 * @param leafNode the leaf node to retrieve the data from
	 */
	public IncludePageAdapter(AFPLeafNode leafNode) throws IOException {
		// The parser is built in the super() argument, so the helper must be static. An
		// IOException from parsing ends construction.
		super(IncludePageAdapter.getParser(leafNode));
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
	private static IncludePage getParser(AFPLeafNode leafNode) throws IOException {
		// Each call creates its own factory and builds the accessor over the leaf node that the
		// IncludePage parser reads.
		return new IncludePage(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Add the properties of the include page SF.
	 */
	@Override
	public void createProperties() {
		// Keys are the parser's fully qualified class name plus the field name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.IncludePage.mPageName". They change if IncludePage is
		// renamed or moved.
		addProperty(new LeafProperty(IncludePage.class.getName() + ".mPageName",
				                     new ObjectFormatter(mParsedSF.mPageName)                      ));
		addProperty(new LeafProperty(IncludePage.class.getName() + ".mBeginDocumentName",
				                     new ObjectFormatter(mParsedSF.mBeginDocumentName)             ));
		// mPageIndex is shown through ObjectFormatter like the two names, with no extra
		// formatting.
		addProperty(new LeafProperty(IncludePage.class.getName() + ".mPageIndex",
				                     new ObjectFormatter(mParsedSF.mPageIndex)                     ));
	}

	/**
	 * Return the label for this Include Page SF
	 *
	 * @return the label
	 */
	@Override
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The label comes from a new IncludePageLabelFactory on every call. It is given the parsed
		// field together with the node and page number resolver passed in.
		return new IncludePageLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}
}
