package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapDataResource "MDR"}" delivering repeating group for each
 * resource.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource MapDataResource
 */
public class MapDataResourceAdapter extends AbstractParsedSFAdapter<MapDataResource> {

	/** Constructor */
	public MapDataResourceAdapter(AFPLeafNode leafNode) throws IOException {

		// An IOException from parsing propagates out of the constructor before the superclass
		// runs.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapDataResource getParser(AFPLeafNode leafNode) throws IOException {

		// Each call uses its own accessor factory.
		return new MapDataResource(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource MapDataResource} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// One property wraps the whole resource group list, so the group count never changes how
		// many properties are added here.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
