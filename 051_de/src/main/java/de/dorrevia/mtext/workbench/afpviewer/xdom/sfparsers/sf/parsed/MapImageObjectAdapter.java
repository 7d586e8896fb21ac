package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapImageObject "MIO"}".
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject MapImageObject
 */
public class MapImageObjectAdapter extends AbstractParsedSFAdapter<MapImageObject> {

	/** Constructor */
	public MapImageObjectAdapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed although no properties are added. Construction still fails with
		// IOException on a malformed field.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapImageObject getParser(AFPLeafNode leafNode) throws IOException {

		// Each adapter is given a freshly built accessor factory.
		return new MapImageObject(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject MapImageObject} for listing in property
	 * view.
	 */
	@Override
	public void createProperties() {

	}

}
