package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapMediaType "MMT"}" delivering repeating group for each
 * media type.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType MapMediaType
 */
public class MapMediaTypeAdapter extends AbstractParsedSFAdapter<MapMediaType> {

	/** Constructor */
	public MapMediaTypeAdapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed before the superclass runs. A parse failure leaves the constructor
		// with IOException.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapMediaType getParser(AFPLeafNode leafNode) throws IOException {

		// Each call creates its own accessor factory.
		return new MapMediaType(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType MapMediaType} for listing in property
	 * view.
	 */
	@Override
	public void createProperties() {

		// All media type groups are wrapped as one property, so the group count does not change
		// the number of properties.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
