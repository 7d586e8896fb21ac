/*
 * Presents a parsed medium finishing control field as three leaf properties. The constructor
 * parses the node into the superclass. createProperties formats the flags with the primitive
 * formatter and the two other values with the enum formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class MediumFinishingControlAdapter extends AbstractParsedSFAdapter<MediumFinishingControl>
{
	public MediumFinishingControlAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Evaluated within super(...), before the instance exists, which is why it is static; an
	 * IOException from the accessor or the parser propagates to the caller.
	 */
	private static MediumFinishingControl getParser(AFPLeafNode leafNode) throws IOException
	{
		return new MediumFinishingControl(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		// Keys repeat each field's fully qualified name as a literal, so they must be kept in step
		// with the parsed class by hand; the compiler checks only the field access.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.mMediumFinishingControlFlags", new PrimitiveTypeFormatter(mParsedSF.mMediumFinishingControlFlags)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.mBoundaryConditionsForMediumMapLevel", new EnumFormatter(mParsedSF.mBoundaryConditionsForMediumMapLevel)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.mScope", new EnumFormatter(mParsedSF.mScope)));
	}
}
