package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapMediumOverlay "MMO"}" delivering repeating group for each
 * medium overlay.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay MapMediumOverlay
 */
public class MapMediumOverlayAdapter extends AbstractParsedSFAdapter<MapMediumOverlay> {

	/** Constructor */
	public MapMediumOverlayAdapter(AFPLeafNode leafNode) throws IOException {

		// Parsing precedes the superclass constructor. An IOException from a malformed field means
		// no adapter is created.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapMediumOverlay getParser(AFPLeafNode leafNode) throws IOException {

		// A fresh accessor factory is used per call.
		return new MapMediumOverlay(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay MapMediumOverlay} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// The medium overlay groups are listed through one property, never one property per group.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
