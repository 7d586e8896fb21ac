/*
 * Presents a parsed page descriptor as six leaf properties: the unit base, the units per unit base
 * and the size, each for X and Y. The constructor parses the leaf node and passes the result to
 * the superclass, and createProperties reads it through mParsedSF.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class PageDescriptorAdapter extends AbstractParsedSFAdapter<PageDescriptor>
{
	public PageDescriptorAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Static because it is called inside super(...); any IOException from building the accessor or
	 * from parsing stops construction.
	 */
	private static PageDescriptor getParser(AFPLeafNode leafNode) throws IOException
	{
		return new PageDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mUnitBaseX", new EnumFormatter(mParsedSF.mUnitBaseX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mUnitBaseY", new EnumFormatter(mParsedSF.mUnitBaseY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mUnitsPerUnitBaseX", new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mUnitsPerUnitBaseY", new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseY)));
		// The formatter choice is made per adapter and does not carry over. Here the sizes use
		// PrimitiveTypeFormatter, whereas the medium descriptor adapter sends its sizes through
		// ObjectFormatter.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mSizeX", new PrimitiveTypeFormatter(mParsedSF.mSizeX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor.mSizeY", new PrimitiveTypeFormatter(mParsedSF.mSizeY)));
	}
}
