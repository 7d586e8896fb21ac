/*
 * Turns a parsed medium descriptor into a flat set of labelled leaf properties. The constructor
 * builds a structured field accessor for the leaf node, parses it and hands the result to the
 * superclass. createProperties reads the parsed fields through the inherited mParsedSF and pairs
 * each one with a formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class MediumDescriptorAdapter extends AbstractParsedSFAdapter<MediumDescriptor>
{
	public MediumDescriptorAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * A static helper is needed because the argument of super(...) cannot call instance methods;
	 * any IOException from the accessor factory or the parser propagates, so no adapter is created
	 * for a field that cannot be read.
	 */
	private static MediumDescriptor getParser(AFPLeafNode leafNode) throws IOException
	{
		return new MediumDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		// Each key is the fully qualified name of the field it shows, written as a string literal,
		// so it does not follow a rename of that field and must be edited by hand.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mUnitBaseX", new EnumFormatter(mParsedSF.mUnitBaseX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mUnitBaseY", new EnumFormatter(mParsedSF.mUnitBaseY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mUnitsPerUnitBaseX", new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mUnitsPerUnitBaseY", new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseY)));
		// Both sizes go through ObjectFormatter, while the unit counts next to them use
		// PrimitiveTypeFormatter.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mSizeX", new ObjectFormatter(mParsedSF.mSizeX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mSizeY", new ObjectFormatter(mParsedSF.mSizeY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor.mDescriptorFlags", new PrimitiveTypeFormatter(mParsedSF.mDescriptorFlags)));
	}
}
