/*
 * Shows the raw content of a parsed IM image raster data field. The constructor parses the leaf
 * node into an IMImageRasterData, and createProperties adds one hex-dump property over its mIMData
 * bytes.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageRasterData;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

import java.io.IOException;

public class IMImageRasterDataAdapter extends AbstractParsedSFAdapter<IMImageRasterData> {

	public IMImageRasterDataAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}
	
	private static IMImageRasterData getParser(AFPLeafNode leafNode) throws IOException {
		return new IMImageRasterData(new StructuredFieldAccessorFactory().build(leafNode));
	}	
	
	@Override
	public void createProperties() {
		// HexDumpLeafProperty with ByteArrayFormatter replaces the plain LeafProperty here, and
		// this is the only byte-array field among these adapters.
		addProperty(new HexDumpLeafProperty(IMImageRasterData.class.getName() + ".mIMData",		// TODO IN PROP-NAME AUSLAGERN
				new ByteArrayFormatter(mParsedSF.mIMData)));
	}	
}
