/*
 * Exposes a FontControl structured field, parsed from one AFP leaf node, as a flat list of leaf
 * properties for the viewer. The constructor builds the parser through a static helper, and the
 * superclass holds it as mParsedSF. createProperties then reads its fields one by one. Each field
 * gets a LeafProperty keyed by its fully qualified field name and paired with a formatter chosen
 * per field. Unlike the index, orientation, position and map adapters in this package, the parser
 * needs only the accessor, with no font control object.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class FontControlAdapter extends AbstractParsedSFAdapter<FontControl> {

	public FontControlAdapter(AFPLeafNode leafNode) throws IOException {
		// Java runs no instance code before super, so the parser must come from a static method;
		// an IOException from parsing leaves the constructor without an adapter.
		super(getParser(leafNode));
	}

	private static FontControl getParser(AFPLeafNode leafNode) throws IOException {
		// Only the structured field accessor is passed, since FontControl is itself the control
		// record the other font adapters build through FontControlFactory.
		return new FontControl(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * Fields are added in the order they are listed here, one LeafProperty each, with no grouping
	 * or nesting.
	 */
	public void createProperties() {
		// The key is a plain string naming a FontControl field, so renaming that field leaves this
		// key unchanged unless it is edited by hand.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mPatternTechnologyIdentifier", new EnumFormatter(
				this.mParsedSF.mPatternTechnologyIdentifier)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFontUseFlags", new PrimitiveTypeFormatter(
				this.mParsedSF.mFontUseFlags)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMetricUnitBaseX", new EnumFormatter(
				this.mParsedSF.mMetricUnitBaseX)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMetricUnitBaseY", new EnumFormatter(
				this.mParsedSF.mMetricUnitBaseY)));
		// The units-per-base values use PrimitiveTypeFormatter, while the matching unit base
		// fields above use EnumFormatter.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMetricUnitsPerUnitBaseX", new PrimitiveTypeFormatter(
				this.mParsedSF.mMetricUnitsPerUnitBaseX)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMetricUnitsPerUnitBaseY", new PrimitiveTypeFormatter(
				this.mParsedSF.mMetricUnitsPerUnitBaseY)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMaxCharacterBoxWidth", new PrimitiveTypeFormatter(
				this.mParsedSF.mMaxCharacterBoxWidth)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mMaxCharacterBoxHeight", new PrimitiveTypeFormatter(
				this.mParsedSF.mMaxCharacterBoxHeight)));
		// The four repeating-group lengths with odd prefixes (FNO, FNI, FNP, FNM) all share
		// PrimitiveTypeFormatter and are kept under their field names as written.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNORepeatingGroupLength", new PrimitiveTypeFormatter(
				this.mParsedSF.mFNORepeatingGroupLength)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNIRepeatingGroupLength", new PrimitiveTypeFormatter(
				this.mParsedSF.mFNIRepeatingGroupLength)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mPatternDataAlignment", new EnumFormatter(
				this.mParsedSF.mPatternDataAlignment)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mRasterPatternDataCount", new PrimitiveTypeFormatter(
				this.mParsedSF.mRasterPatternDataCount)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNPRepeatingGroupLength", new PrimitiveTypeFormatter(
				this.mParsedSF.mFNPRepeatingGroupLength)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNMRepeatingGroupLength", new PrimitiveTypeFormatter(
				this.mParsedSF.mFNMRepeatingGroupLength)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mShapeUnitBaseX", new EnumFormatter(
				this.mParsedSF.mShapeUnitBaseX)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mShapeUnitBaseY", new EnumFormatter(
				this.mParsedSF.mShapeUnitBaseY)));
		// From this field to the end of the method, every value is shown through ObjectFormatter,
		// not the primitive or enum formatters used above.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mShapeUnitsPerUnitBaseX", new ObjectFormatter(
				this.mParsedSF.mShapeUnitsPerUnitBaseX)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mShapeUnitsPerUnitBaseY", new ObjectFormatter(
				this.mParsedSF.mShapeUnitsPerUnitBaseY)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mOutlinePatternDataCount", new ObjectFormatter(
				this.mParsedSF.mOutlinePatternDataCount)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNNRepeatingGroupLength", new ObjectFormatter(
				this.mParsedSF.mFNNRepeatingGroupLength)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNNDataCount", new ObjectFormatter(
				this.mParsedSF.mFNNDataCount)));
		// This is the last property added, so any new FontControl field must be added after it or
		// at its matching place by hand.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontControl.mFNNIBMNameCount", new ObjectFormatter(
				this.mParsedSF.mFNNIBMNameCount)));
	}

}
