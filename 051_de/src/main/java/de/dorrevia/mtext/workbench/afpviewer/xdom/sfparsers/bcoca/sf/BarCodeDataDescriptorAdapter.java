/*
 * Exposes the fields of a parsed bar code data descriptor as viewer properties. A leaf node is
 * read through a structured field accessor into a BarCodeDataDescriptor, and the base adapter
 * keeps it for createProperties. That method then lists the unit base and units per base, the
 * extents, the symbol width, the bar code type and modifier, the font local ID, and the module,
 * height and ratio settings, each with a formatter that suits the field's kind.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.bcoca.sf;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeDataDescriptor;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BarCodeDataDescriptorAdapter extends AbstractParsedSFAdapter<BarCodeDataDescriptor>
{
	/**
	 * Parsing happens entirely inside this constructor, so a malformed or unreadable field fails
	 * here with IOException and never yields a half-built adapter.
	 */
	public BarCodeDataDescriptorAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * This method is static because it runs before super has been called, which rules out instance
	 * methods.
	 */
	private static BarCodeDataDescriptor getParser(AFPLeafNode leafNode) throws IOException
	{
		return new BarCodeDataDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// Enumerated fields such as the unit base and bar code type use EnumFormatter, and numeric
		// fields use PrimitiveTypeFormatter. Every other field goes through ObjectFormatter. Each
		// key follows the same pattern of the parser class name, a dot and the field name.
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mUnitBase",new EnumFormatter(mParsedSF.mUnitBase)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mUnitsPerUnitBaseX",new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseX)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mUnitsPerUnitBaseY",new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseY)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mExtentX",new ObjectFormatter(mParsedSF.mExtentX)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mExtentY",new ObjectFormatter(mParsedSF.mExtentY)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mSymbolWidth",new ObjectFormatter(mParsedSF.mSymbolWidth)));
		// The bar code type is formatted as an enum, while the modifier that qualifies it is a
		// plain primitive.
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mBarCodeType",new EnumFormatter(mParsedSF.mBarCodeType)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mBarCodeModifier",new PrimitiveTypeFormatter(mParsedSF.mBarCodeModifier)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mFontLocalID",new ObjectFormatter(mParsedSF.mFontLocalID)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mModuleWidth",new ObjectFormatter(mParsedSF.mModuleWidth)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mElementHeight",new ObjectFormatter(mParsedSF.mElementHeight)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mHeightMultiplier",new PrimitiveTypeFormatter(mParsedSF.mHeightMultiplier)));
		addProperty(new LeafProperty(BarCodeDataDescriptor.class.getName()+".mWideToNarrowRatio",new ObjectFormatter(mParsedSF.mWideToNarrowRatio)));
	}
}
