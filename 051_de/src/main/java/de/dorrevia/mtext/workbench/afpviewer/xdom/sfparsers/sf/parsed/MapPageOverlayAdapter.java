package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapPageOverlay "MPO"}" delivering repeating group for each
 * page overlay.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay MapPageOverlay
 */
public class MapPageOverlayAdapter extends AbstractParsedSFAdapter<MapPageOverlay> {

	/** Constructor */
	public MapPageOverlayAdapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed before the superclass constructor runs. A failure surfaces as
		// IOException here.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapPageOverlay getParser(AFPLeafNode leafNode) throws IOException {

		// Each call builds its own accessor factory.
		return new MapPageOverlay(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay MapPageOverlay} for listing in property
	 * view.
	 */
	@Override
	public void createProperties() {

		// The page overlay groups are wrapped in one property, so the group count never changes
		// how many are added.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
