package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapMediaDestination "MMD"}" delivering repeating group for
 * each environment.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination MapMediaDestination
 */
public class MapMediaDestinationAdapter extends AbstractParsedSFAdapter<MapMediaDestination> {

	/** Constructor */
	public MapMediaDestinationAdapter(AFPLeafNode leafNode) throws IOException {

		// Parsing runs before the superclass constructor. An IOException from it means no adapter
		// is constructed.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapMediaDestination getParser(AFPLeafNode leafNode) throws IOException {

		// A new accessor factory is created for every call.
		return new MapMediaDestination(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination MapMediaDestination} for listing
	 * in property view.
	 */
	@Override
	public void createProperties() {

		// Every environment group ends up inside this one property, so exactly one property is
		// added whatever the group count.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
