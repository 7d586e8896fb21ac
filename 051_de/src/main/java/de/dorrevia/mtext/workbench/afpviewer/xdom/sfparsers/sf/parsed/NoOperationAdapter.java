/*
 * Adapts a parsed no-operation structured field. The constructor parses the leaf node into the
 * superclass. createProperties hands the raw data to a dedicated data adapter, and getLabel
 * replaces the inherited label with one built from the parsed field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.NoOperation;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.NoOperationDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.NoOperationLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class NoOperationAdapter extends AbstractParsedSFAdapter<NoOperation>
{
	public NoOperationAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	private static NoOperation getParser(AFPLeafNode leafNode) throws IOException
	{
		return new NoOperation(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		// mData goes to NoOperationDataAdapter instead of a LeafProperty with a formatter, so that
		// adapter alone decides how the data is presented.
		addProperty(new NoOperationDataAdapter(mParsedSF.mData));
	}

	@Override
	public StyledString getLabel(LabelBuilder builder, AFPNode afpNode, PageNumberResolver pageNumberResolver)
	{
		// A new label factory is built on each call. It receives the parsed field as well as the
		// builder, node and page resolver passed in.
		return new NoOperationLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}
}
