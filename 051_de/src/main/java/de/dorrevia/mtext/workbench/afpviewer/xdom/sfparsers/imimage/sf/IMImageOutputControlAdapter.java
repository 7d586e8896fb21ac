/*
 * Exposes a parsed IM image output control field as six named leaf properties. The constructor
 * parses the leaf node into an IMImageOutputControl through a newly built accessor and gives it to
 * the base class. createProperties reads offsets, rotations and image mappings from the inherited
 * mParsedSF, each as an X then Y pair.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class IMImageOutputControlAdapter extends AbstractParsedSFAdapter<IMImageOutputControl> {

	public IMImageOutputControlAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	/**
	 * Kept static so it can run inside the super call; a failing build or parse throws IOException
	 * and no adapter is created.
	 */
	private static IMImageOutputControl getParser(AFPLeafNode leafNode) throws IOException {
		return new IMImageOutputControl(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mOffsetX",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mOffsetX)));
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mOffsetY",		// TODO IN PROP-NAME AUSLAGERN
				new PrimitiveTypeFormatter(mParsedSF.mOffsetY)));
		// Rotations use ObjectFormatter, unlike the primitive-formatted offsets above and the
		// enum-formatted image mappings below. Keys again append a literal suffix such as
		// .mRotationX to the class name, so field renames must be mirrored here.
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mRotationX",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mRotationX)));		
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mRotationY",		// TODO IN PROP-NAME AUSLAGERN
				new ObjectFormatter(mParsedSF.mRotationY)));
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mImageMappingX",		// TODO IN PROP-NAME AUSLAGERN
				new EnumFormatter(mParsedSF.mImageMappingX)));
		addProperty(new LeafProperty(IMImageOutputControl.class.getName() + ".mImageMappingY",		// TODO IN PROP-NAME AUSLAGERN
				new EnumFormatter(mParsedSF.mImageMappingY)));
	}	
}
