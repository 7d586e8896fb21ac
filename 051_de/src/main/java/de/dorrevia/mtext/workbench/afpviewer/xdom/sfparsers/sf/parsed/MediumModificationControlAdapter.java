/*
 * Exposes the many fields of a parsed medium modification control as labelled leaf properties. The
 * constructor parses the leaf node through a freshly built structured field accessor and passes
 * the result to the superclass. createProperties then walks the parsed fields in a fixed sequence,
 * wrapping each in one of four formatter classes. The local-ID collections all go through
 * ListFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ListFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class MediumModificationControlAdapter extends AbstractParsedSFAdapter<MediumModificationControl>
{
	public MediumModificationControlAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}

	/**
	 * Static helper, because code inside super(...) cannot use the instance being built; a read or
	 * parse failure surfaces as an IOException from the constructor.
	 */
	private static MediumModificationControl getParser(AFPLeafNode leafNode) throws IOException
	{
		return new MediumModificationControl(new StructuredFieldAccessorFactory().build(leafNode));
	}

	@Override
	public void createProperties()
	{
		// Each property key is the fully qualified field name as a string literal. Keeping key and
		// field in step is manual, since the compiler only checks the field access on mParsedSF.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediumModificationControlID", new PrimitiveTypeFormatter(mParsedSF.mMediumModificationControlID)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mHorizontalPrintAdjustment", new ObjectFormatter(mParsedSF.mHorizontalPrintAdjustment)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediaDestinationSelector", new ObjectFormatter(mParsedSF.mMediaDestinationSelector)));
		// This list and the other local-ID lists are each wrapped whole by a single LeafProperty
		// through ListFormatter, so one addProperty call covers a whole collection.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mFixedMediumInformationLocalIDs", new ListFormatter(mParsedSF.mFixedMediumInformationLocalIDs)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mFixedPerforationCut", new ObjectFormatter(mParsedSF.mFixedPerforationCut)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mFixedSeparationCut", new ObjectFormatter(mParsedSF.mFixedSeparationCut)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mPresentationSubsystemSetupIDs", new ListFormatter(mParsedSF.mPresentationSubsystemSetupIDs)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mOffsetStackEdgeMarkChange", new EnumFormatter(mParsedSF.mOffsetStackEdgeMarkChange)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediumPreprintedFormOverlayLocalID", new ObjectFormatter(mParsedSF.mMediumPreprintedFormOverlayLocalID)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediaSourceSelectionFormat", new EnumFormatter(mParsedSF.mMediaSourceSelectionFormat)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediaSourceSelector", new ObjectFormatter(mParsedSF.mMediaSourceSelector)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediaTypeLocalID", new ObjectFormatter(mParsedSF.mMediaTypeLocalID)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mFormsFlash", new EnumFormatter(mParsedSF.mFormsFlash)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mMediumOverlayLocalIDs", new ListFormatter(mParsedSF.mMediumOverlayLocalIDs)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mTextSuppressionLocalIDs", new ListFormatter(mParsedSF.mTextSuppressionLocalIDs)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mDuplexControl", new EnumFormatter(mParsedSF.mDuplexControl)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mPrintQualityControl", new ObjectFormatter(mParsedSF.mPrintQualityControl)));
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mConstantFormsControl", new EnumFormatter(mParsedSF.mConstantFormsControl)));
		// Nineteen properties are added in all. A field added to the parsed class appears here
		// only once a matching addProperty line is written for it.
		addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl.mNUpFormatControl", new EnumFormatter(mParsedSF.mNUpFormatControl)));
	}
}
