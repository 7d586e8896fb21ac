/*
 * Wraps one IPO leaf node of the AFP tree for the viewer. The constructor parses the node into an
 * IncludePageOverlay once. createProperties then turns its overlay name, X and Y offsets and
 * orientation into leaf properties. getLabel hands the same parsed object to
 * IncludePageOverlayLabelFactory, so both later calls read fields that were parsed at construction
 * through mParsedSF.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.IncludePageOverlayLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

/**
 * Adapter for structured field "{@link IncludePageOverlay "IPO"}" delivering one property for each
 * attribute.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay IncludePageOverlay
 */
public class IncludePageOverlayAdapter extends AbstractParsedSFAdapter<IncludePageOverlay> {

	/** Constructor */
	public IncludePageOverlayAdapter(AFPLeafNode leafNode) throws IOException {

		// The parse runs in a static helper because super must be the first statement and no
		// instance method can run before it; an IOException from parsing leaves no adapter at all.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static IncludePageOverlay getParser(AFPLeafNode leafNode) throws IOException {

		// A new StructuredFieldAccessorFactory builds an accessor over the leaf node, and the
		// IncludePageOverlay constructor reads its fields from that accessor.
		return new IncludePageOverlay(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay IncludePageOverlay} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// Each key is the fully qualified class name plus the field name, e.g.
		// "de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay.mOverlayName"; the name and
		// orientation go through ObjectFormatter, the two offsets through PrimitiveTypeFormatter.
		addProperty(new LeafProperty(IncludePageOverlay.class.getName() + ".mOverlayName", new ObjectFormatter(
			mParsedSF.mOverlayName)));
		addProperty(new LeafProperty(IncludePageOverlay.class.getName() + ".mOffsetX", new PrimitiveTypeFormatter(
			mParsedSF.mOffsetX)));
		addProperty(new LeafProperty(IncludePageOverlay.class.getName() + ".mOffsetY", new PrimitiveTypeFormatter(
			mParsedSF.mOffsetY)));
		addProperty(new LeafProperty(IncludePageOverlay.class.getName() + ".mOverlayOrientation",
			new ObjectFormatter(mParsedSF.mOverlayOrientation)));

	}

	/** Returns element's label. */
	@Override
	public StyledString getLabel(
		LabelBuilder builder,
		AFPNode afpNode,
		PageNumberResolver pageNumberResolver) {

		// Builds the label with a new factory instance on every call and passes the node and page
		// number resolver through unchanged.
		return new IncludePageOverlayLabelFactory().build(builder, mParsedSF, afpNode, pageNumberResolver);
	}

}
