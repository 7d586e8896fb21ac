/*
 * Shows a parsed page position format 2 structured field, whose data is a list of repeating
 * groups. The leaf node is parsed at construction, and createProperties adds one property that
 * adapts all of the groups.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

@SuppressWarnings("serial")
public class PagePositionFormat2Adapter extends AbstractParsedSFAdapter<PagePositionFormat2>
{
	public PagePositionFormat2Adapter(AFPLeafNode afpNode) throws IOException
	{
		super(getParser(afpNode));
	}

	private static PagePositionFormat2 getParser(AFPLeafNode afpNode) throws IOException
	{
		return new PagePositionFormat2(new StructuredFieldAccessorFactory().build(afpNode));
	}

	@Override
	public void createProperties()
	{
		// The whole repeating group list goes into a single SFRepeatingGroupAdapter instead of one
		// property per value.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));
	}
}
