/*
 * Shows the two offsets of a parsed page position format 1 structured field as viewer properties.
 * Construction parses the leaf node through a freshly built accessor, and createProperties reads
 * the inherited mParsedSF to add the X offset and then the Y offset.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat1;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

@SuppressWarnings("serial")
public class PagePositionFormat1Adapter extends AbstractParsedSFAdapter<PagePositionFormat1>
{
	public PagePositionFormat1Adapter(AFPLeafNode afpNode) throws IOException
	{
		// Parsing happens in the static getParser because nothing may run before super; an
		// IOException from it propagates to the caller.
		super(getParser(afpNode));
	}

	private static PagePositionFormat1 getParser(AFPLeafNode afpNode) throws IOException
	{
		return new PagePositionFormat1(new StructuredFieldAccessorFactory().build(afpNode));
	}

	@Override
	public void createProperties()
	{
		// Each int offset is boxed before formatting, and the key names the parsed class field it
		// came from.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat1.mOffsetX", new PrimitiveTypeFormatter(Integer.valueOf(mParsedSF.mOffsetX))));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat1.mOffsetY", new PrimitiveTypeFormatter(Integer.valueOf(mParsedSF.mOffsetY))));
	}
}
