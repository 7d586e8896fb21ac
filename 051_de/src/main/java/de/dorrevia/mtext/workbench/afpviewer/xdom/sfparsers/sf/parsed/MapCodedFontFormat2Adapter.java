package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

/**
 * Adapter for structured field "{@link MapCodedFontFormat2 "MCF-2"}" delivering its repeating
 * groups.
 * 
 * @see de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2 MapCodedFontFormat2
 */
public class MapCodedFontFormat2Adapter extends AbstractParsedSFAdapter<MapCodedFontFormat2> {

	/** Constructor */
	public MapCodedFontFormat2Adapter(AFPLeafNode leafNode) throws IOException {

		// The field is parsed before the superclass constructor runs. A parse failure surfaces as
		// IOException from this constructor.
		super(getParser(leafNode));
	}

	/** Creates parsed structured field. */
	private static MapCodedFontFormat2 getParser(AFPLeafNode leafNode) throws IOException {

		// Each call creates its own accessor factory.
		return new MapCodedFontFormat2(new StructuredFieldAccessorFactory().build(leafNode));
	}

	/**
	 * {@link AFPLeafNode AFPLeafNode}-specific creation of properties from
	 * {@link de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2 MapCodedFontFormat2} for listing in
	 * property view.
	 */
	@Override
	public void createProperties() {

		// The whole repeating group list becomes a single property, regardless of how many groups
		// it holds.
		addProperty(new SFRepeatingGroupAdapter<>(mParsedSF.mRepeatingGroups));

	}

}
