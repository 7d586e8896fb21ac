/*
 * Maps a parsed IM image input descriptor field onto nine named leaf properties. The constructor
 * builds an accessor for the leaf node, parses it into an IMImageInputDescriptor and passes that
 * to the base class. createProperties reads unit bases, resolutions, sizes, default cell sizes and
 * a color from the inherited mParsedSF, adding each X value before its Y value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class IMImageInputDescriptorAdapter extends AbstractParsedSFAdapter<IMImageInputDescriptor> {

	public IMImageInputDescriptorAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	/**
	 * Static because the parsed object must be ready as the super argument; any IOException from
	 * the accessor or the parser propagates out of the constructor.
	 */
	private static IMImageInputDescriptor getParser(AFPLeafNode leafNode) throws IOException {
		return new IMImageInputDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		// Unit bases use EnumFormatter, resolutions and sizes use PrimitiveTypeFormatter, and
		// default cell sizes and color use ObjectFormatter. Keys join the class name with a
		// literal suffix, e.g.
		// de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor.mUnitBaseX, so a field rename
		// will not carry over to them.
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mUnitBaseX",		// TODO IN PROP-NAME AUSLAGERN
				new EnumFormatter(mParsedSF.mUnitBaseX)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mUnitBaseY",		// TODO IN PROP-NAME AUSLAGERN
				new EnumFormatter(mParsedSF.mUnitBaseY)));		
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mResolutionX",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mResolutionX)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mResolutionY",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mResolutionY)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mSizeX",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mSizeX)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mSizeY",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mSizeY)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mDefaultCellSizeX",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mDefaultCellSizeX)));
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mDefaultCellSizeY",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mDefaultCellSizeY)));
		// Color has no Y counterpart and comes last, which brings the total to nine properties.
		addProperty(new LeafProperty(IMImageInputDescriptor.class.getName() + ".mColor",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mColor)));
	}	
}
