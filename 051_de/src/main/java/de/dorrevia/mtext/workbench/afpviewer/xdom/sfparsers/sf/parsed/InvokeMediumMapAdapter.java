/*
 * Parses one IMM leaf node into an InvokeMediumMap when the adapter is built. It lists the medium
 * map name as the single property and lets InvokeMediumMapLabelFactory build the label from the
 * same parsed object.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.InvokeMediumMapLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * Adapter for structured field "{@link InvokeMediumMap "IMM"}" delivering one property for each
 * attribute.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap InvokeMediumMap
 */
public class InvokeMediumMapAdapter extends AbstractParsedSFAdapter<InvokeMediumMap> {

	/** Constructor */
	public InvokeMediumMapAdapter(AFPLeafNode leafNode) throws IOException {

		// A static helper does the parse because super must be the first statement; an IOException
		// from it aborts construction.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static InvokeMediumMap getParser(AFPLeafNode leafNode) throws IOException {

		// The accessor built over the leaf node is what the InvokeMediumMap constructor reads
		// from.
		return new InvokeMediumMap(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap InvokeMediumMap} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// The only property added, keyed
		// "de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap.mMediumMapName" and shown through
		// ObjectFormatter.
		addProperty(new LeafProperty(InvokeMediumMap.class.getName() + ".mMediumMapName", new ObjectFormatter(
			mParsedSF.mMediumMapName)));

	}

	/** Returns element's label. */
	@Override
	public StyledString getLabel(
		LabelBuilder builder,
		AFPNode afpNode,
		PageNumberResolver pageNumberResolver) {

		// Uses a new factory on each call; the node and page number resolver are passed through
		// unchanged.
		return new InvokeMediumMapLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}

}
