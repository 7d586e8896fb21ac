/*
 * Shows a FontDescriptor structured field, parsed from one AFP leaf node, as leaf properties and
 * gives it a custom tree label. The parser is built from the node's structured field accessor
 * alone. createProperties lists its fields with per-field formatters, and getLabel hands the same
 * parsed object to FontDescriptorLabelFactory.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.FontDescriptorLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class FontDescriptorAdapter extends AbstractParsedSFAdapter<FontDescriptor> {

	public FontDescriptorAdapter(AFPLeafNode leafNode) throws IOException {
		// A static helper builds the parser because no instance code may run before super; an
		// IOException there means no adapter is made.
		super(getParser(leafNode));
	}

	private static FontDescriptor getParser(AFPLeafNode leafNode) throws IOException {
		return new FontDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}

	public void createProperties() {
		// Each key is a plain string naming a FontDescriptor field; it is not checked against the
		// class, so a renamed field needs this string changed too.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mTypefaceDescription",
				new ObjectFormatter(this.mParsedSF.mTypefaceDescription)));
		// Weight and width class are the only fields shown through EnumFormatter.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mWeightClass", new EnumFormatter(this.mParsedSF.mWeightClass)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mWidthClass", new EnumFormatter(this.mParsedSF.mWidthClass)));
		// The six size fields run vertical max, nominal, min, then horizontal max, nominal, min,
		// all through ObjectFormatter.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mMaxVerticalSize", new ObjectFormatter(
				this.mParsedSF.mMaxVerticalSize)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mNominalVerticalSize", new ObjectFormatter(
				this.mParsedSF.mNominalVerticalSize)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mMinVerticalSize", new ObjectFormatter(
				this.mParsedSF.mMinVerticalSize)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mMaxHorizontalSize", new ObjectFormatter(
				this.mParsedSF.mMaxHorizontalSize)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mNominalHorizontalSize", new ObjectFormatter(
				this.mParsedSF.mNominalHorizontalSize)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mMinHorizontalSize", new ObjectFormatter(
				this.mParsedSF.mMinHorizontalSize)));
		// The classification and design flags use PrimitiveTypeFormatter, the only two fields here
		// that do.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mISOFontTypeDesignClassification", new PrimitiveTypeFormatter(
				this.mParsedSF.mISOFontTypeDesignClassification)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mDesignFlags", new PrimitiveTypeFormatter(
				this.mParsedSF.mDesignFlags)));
		// The last four fields, two identifiers and two names, all go through ObjectFormatter.
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mGCSGID", new ObjectFormatter(this.mParsedSF.mGCSGID)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mFGID", new ObjectFormatter(this.mParsedSF.mFGID)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mFamilyName", new ObjectFormatter(this.mParsedSF.mFamilyName)));
		this.addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor.mTypefaceName", new ObjectFormatter(this.mParsedSF.mTypefaceName)));
	}

	/**
	 * Builds the tree label from the parsed FontDescriptor, the node and the page number resolver,
	 * so the label can show parsed values.
	 */
	public StyledString getLabel(LabelBuilder labelBuilder, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// A new FontDescriptorLabelFactory is made on each call, so nothing is cached between
		// label requests.
		return new FontDescriptorLabelFactory().build(labelBuilder, this.mParsedSF, afpNode, pageNumberResolver);
	}

}
