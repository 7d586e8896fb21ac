/*
 * Presents a parsed page modification control structured field as viewer properties. The
 * constructor builds a structured field accessor for the given leaf node, parses it into a
 * PageModificationControl and passes that to the base adapter. createProperties later reads the
 * inherited mParsedSF and adds its ID as a single leaf property.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.PageModificationControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

@SuppressWarnings("serial")
public class PageModificationControlAdapter extends AbstractParsedSFAdapter<PageModificationControl>
{
	public PageModificationControlAdapter(AFPLeafNode afpNode) throws IOException
	{
		// The parse runs in a static helper because the super call must come first in a
		// constructor. Any IOException from building the accessor or parsing leaves the
		// constructor unfinished.
		super(getParser(afpNode));
	}

	private static PageModificationControl getParser(AFPLeafNode afpNode) throws IOException
	{
		return new PageModificationControl(new StructuredFieldAccessorFactory().build(afpNode));
	}

	@Override
	public void createProperties()
	{
		// The property key is the parsed class's qualified field name, and the int ID is boxed so
		// the formatter receives an object.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageModificationControl.mPageModificationControlID",  new PrimitiveTypeFormatter(Integer.valueOf(mParsedSF.mPageModificationControlID))));
	}
}
