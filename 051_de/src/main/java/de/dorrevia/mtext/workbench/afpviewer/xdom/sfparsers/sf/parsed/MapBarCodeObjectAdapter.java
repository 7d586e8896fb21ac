package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapBarCodeObject "MBC"}".
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject MapBarCodeObject
 */
public class MapBarCodeObjectAdapter extends AbstractParsedSFAdapter<MapBarCodeObject> {

	/** Constructor */
	public MapBarCodeObjectAdapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed even though createProperties adds nothing. A malformed field
		// therefore still fails here with IOException instead of producing an empty property list.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapBarCodeObject getParser(AFPLeafNode leafNode) throws IOException {

		// A new accessor factory is used for each adapter.
		return new MapBarCodeObject(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject MapBarCodeObject} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

	}

}
