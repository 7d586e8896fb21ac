package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapPageSegment "MPS"}" delivering repeating group for each
 * page segment.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment MapPageSegment
 */
public class MapPageSegmentAdapter extends AbstractParsedSFAdapter<MapPageSegment> {

	/** Constructor */
	public MapPageSegmentAdapter(AFPLeafNode leafNode) throws IOException {

		// Parsing happens before the superclass runs. A malformed field throws IOException and no
		// adapter is built.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapPageSegment getParser(AFPLeafNode leafNode) throws IOException {

		// A new accessor factory is created for each call.
		return new MapPageSegment(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment MapPageSegment} for listing in property
	 * view.
	 */
	@Override
	public void createProperties() {

		// The page segment groups all go into one property, so exactly one property is added
		// whatever the group count.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
