package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapContainerData "MCD"}".
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData MapContainerData
 */
public class MapContainerDataAdapter extends AbstractParsedSFAdapter<MapContainerData> {

	/** Constructor */
	public MapContainerDataAdapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed even though no properties are listed. A malformed field still fails
		// here with IOException.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapContainerData getParser(AFPLeafNode leafNode) throws IOException {

		// Each adapter gets its own accessor factory instance.
		return new MapContainerData(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData MapContainerData} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

	}

}
