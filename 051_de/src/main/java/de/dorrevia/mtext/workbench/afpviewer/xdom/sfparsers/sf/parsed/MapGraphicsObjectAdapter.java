package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapGraphicsObject "MGO"}".
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject MapGraphicsObject
 */
public class MapGraphicsObjectAdapter extends AbstractParsedSFAdapter<MapGraphicsObject> {

	/** Constructor */
	public MapGraphicsObjectAdapter(AFPLeafNode leafNode) throws IOException {

		// Parsing happens even though createProperties lists nothing. A malformed field therefore
		// still fails construction with IOException.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapGraphicsObject getParser(AFPLeafNode leafNode) throws IOException {

		// A new accessor factory is built per adapter.
		return new MapGraphicsObject(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject MapGraphicsObject} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

	}

}
