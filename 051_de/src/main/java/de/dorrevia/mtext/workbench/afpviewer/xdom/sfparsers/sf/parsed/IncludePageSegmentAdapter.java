/*
 * Turns one IPS leaf node into a viewer adapter. The constructor parses it into an
 * IncludePageSegment, and createProperties exposes the page segment name and X and Y offsets as
 * leaf properties. getLabel passes the same parsed object to IncludePageSegmentLabelFactory. All
 * later reads go through mParsedSF, which is filled once at construction.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.IncludePageSegmentLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * Adapter for structured field "{@link IncludePageSegment "IPS"}" delivering one property for each
 * attribute.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment IncludePageSegment
 */
public class IncludePageSegmentAdapter extends AbstractParsedSFAdapter<IncludePageSegment> {

	/** Constructor */
	public IncludePageSegmentAdapter(AFPLeafNode leafNode) throws IOException {

		// Parsing sits in a static helper because super must come first; parse failures surface as
		// an IOException from this constructor.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static IncludePageSegment getParser(AFPLeafNode leafNode) throws IOException {

		// Builds the field accessor from the leaf node, and the IncludePageSegment constructor
		// parses the IPS from it.
		return new IncludePageSegment(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment IncludePageSegment} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// Keys are the class name plus the field name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment.mPageSegmentName".
		addProperty(new LeafProperty(IncludePageSegment.class.getName() + ".mPageSegmentName", new ObjectFormatter(
			mParsedSF.mPageSegmentName)));
		// Both offsets are formatted with ObjectFormatter here, the same formatter used for the
		// segment name.
		addProperty(new LeafProperty(IncludePageSegment.class.getName() + ".mOffsetX", new ObjectFormatter(
			mParsedSF.mOffsetX)));
		addProperty(new LeafProperty(IncludePageSegment.class.getName() + ".mOffsetY", new ObjectFormatter(
			mParsedSF.mOffsetY)));
	}

	/** Returns element's label. */
	@Override
	public StyledString getLabel(
		LabelBuilder builder,
		AFPNode afpNode,
		PageNumberResolver pageNumberResolver) {

		// Creates a fresh label factory per call and hands it the builder, parsed field, node and
		// page number resolver.
		return new IncludePageSegmentLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}

}
