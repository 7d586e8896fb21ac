/*
 * Turns one bar code data structured field from an AFP leaf node into a list of viewer properties.
 * The constructor parses the node through a structured field accessor and passes the resulting
 * BarCodeData to the base adapter. createProperties later reads that parsed object as mParsedSF
 * and adds the flags, the two offsets and a hex dump of the raw BCOCA bytes.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.bcoca.sf;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class BarCodeDataAdapter extends AbstractParsedSFAdapter<BarCodeData>
{
	public BarCodeDataAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * This helper is static because the constructor must hand the parsed field to super before any
	 * instance method can run. An IOException from building the accessor or from parsing escapes
	 * the constructor, so no adapter is created.
	 */
	private static BarCodeData getParser(AFPLeafNode leafNode) throws IOException
	{
		return new BarCodeData(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// Each key is the parser's class name plus the field name, for example
		// de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData.mFlags.
		addProperty(new LeafProperty(BarCodeData.class.getName()+".mFlags",new PrimitiveTypeFormatter(mParsedSF.mFlags)));
		addProperty(new LeafProperty(BarCodeData.class.getName()+".mOffsetX",new PrimitiveTypeFormatter(mParsedSF.mOffsetX)));
		addProperty(new LeafProperty(BarCodeData.class.getName()+".mOffsetY",new PrimitiveTypeFormatter(mParsedSF.mOffsetY)));
		// The BCOCA payload stays a byte array, so it is shown as a hex dump property and not as a
		// single formatted value.
		addProperty(new HexDumpLeafProperty(BarCodeData.class.getName()+".mBCOCAData",new ByteArrayFormatter(mParsedSF.mBCOCAData)));
	}
}
