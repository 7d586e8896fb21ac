/*
 * Shows a parsed object area position as ten leaf properties. The constructor builds an accessor
 * for the leaf node, parses it and hands the parsed field to the superclass. createProperties then
 * reads the identifier, the offsets and rotations of both the object area and the object, and the
 * reference coordinate system.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class ObjectAreaPositionAdapter extends AbstractParsedSFAdapter<ObjectAreaPosition>
{
	public ObjectAreaPositionAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Static because it is evaluated in the super(...) call, before the instance exists; an
	 * IOException from the accessor or the parser leaves the constructor.
	 */
	private static ObjectAreaPosition getParser(AFPLeafNode leafNode) throws IOException
	{
		return new ObjectAreaPosition(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		// The identifier and all offsets go through PrimitiveTypeFormatter, all four rotations
		// through ObjectFormatter, and the reference coordinate system through EnumFormatter.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mIdentifier", new PrimitiveTypeFormatter(mParsedSF.mIdentifier)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectAreaOffsetX", new PrimitiveTypeFormatter(mParsedSF.mObjectAreaOffsetX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectAreaOffsetY", new PrimitiveTypeFormatter(mParsedSF.mObjectAreaOffsetY)));
		// Area values are added before object values, each as an X/Y pair. The keys are literals
		// naming the fields, so renaming a field needs a matching key change here.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectAreaRotationX", new ObjectFormatter(mParsedSF.mObjectAreaRotationX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectAreaRotationY", new ObjectFormatter(mParsedSF.mObjectAreaRotationY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectOffsetX", new PrimitiveTypeFormatter(mParsedSF.mObjectOffsetX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectOffsetY", new PrimitiveTypeFormatter(mParsedSF.mObjectOffsetY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectRotationX", new ObjectFormatter(mParsedSF.mObjectRotationX)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mObjectRotationY", new ObjectFormatter(mParsedSF.mObjectRotationY)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition.mReferenceCoordinateSystem", new EnumFormatter(mParsedSF.mReferenceCoordinateSystem)));
	}
}
