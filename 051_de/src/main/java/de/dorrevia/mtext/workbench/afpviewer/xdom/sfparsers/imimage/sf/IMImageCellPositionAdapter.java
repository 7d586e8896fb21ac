/*
 * Exposes the six values of a parsed IM image cell position field as named leaf properties. The
 * constructor parses the leaf node into an IMImageCellPosition via a new accessor and hands it to
 * the base class. createProperties then reads the offsets, cell sizes and fill sizes from the
 * inherited mParsedSF, adding X before Y in each pair.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageCellPosition;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class IMImageCellPositionAdapter extends AbstractParsedSFAdapter<IMImageCellPosition> {

	public IMImageCellPositionAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	/**
	 * Must be static because Java evaluates the super argument before any instance member is
	 * usable, so parsing happens here; an IOException ends construction with no adapter created.
	 */
	private static IMImageCellPosition getParser(AFPLeafNode leafNode) throws IOException {
		return new IMImageCellPosition(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		// Offsets go through PrimitiveTypeFormatter, while the four size values below go through
		// ObjectFormatter. Each key is a literal suffix on the class name, so it has to be kept in
		// step with the field by hand.
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mOffsetX",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mOffsetX)));
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mOffsetY",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mOffsetY)));
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mCellSizeX",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mCellSizeX)));
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mCellSizeY",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mCellSizeY)));
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mFillSizeX",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mFillSizeX)));
		addProperty(new LeafProperty(IMImageCellPosition.class.getName() + ".mFillSizeY",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mFillSizeY)));
	}	
}
