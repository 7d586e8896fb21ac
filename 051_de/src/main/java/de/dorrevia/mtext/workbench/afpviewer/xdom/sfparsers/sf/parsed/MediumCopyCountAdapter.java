/*
 * Wraps a leaf node's medium copy count structured field for display. The constructor parses the
 * node before the superclass constructor runs. createProperties exposes the parsed repeating
 * groups as one nested adapter rather than as individual leaf values.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class MediumCopyCountAdapter extends AbstractParsedSFAdapter<MediumCopyCount>
{
	public MediumCopyCountAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Static so it can run inside the super(...) argument, where Java forbids calls on the
	 * instance being built; an IOException from building the accessor or from parsing escapes the
	 * constructor.
	 */
	private static MediumCopyCount getParser(AFPLeafNode leafNode) throws IOException
	{
		return new MediumCopyCount(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));
	}
}
