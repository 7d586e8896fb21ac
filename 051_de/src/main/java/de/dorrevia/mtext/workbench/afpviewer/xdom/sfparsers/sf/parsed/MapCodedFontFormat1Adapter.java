package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapCodedFontFormat1 "MCF-1"}" delivering its repeating
 * groups.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1 MapCodedFontFormat1
 */
public class MapCodedFontFormat1Adapter extends AbstractParsedSFAdapter<MapCodedFontFormat1> {

	/** Constructor */
	public MapCodedFontFormat1Adapter(AFPLeafNode leafNode) throws IOException {

		// Parsing precedes the superclass constructor. An IOException leaves no adapter behind.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapCodedFontFormat1 getParser(AFPLeafNode leafNode) throws IOException {

		// Each adapter builds its own accessor factory.
		return new MapCodedFontFormat1(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1 MapCodedFontFormat1} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// All repeating groups go into one property, so there is one addProperty call whatever the
		// group count.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
