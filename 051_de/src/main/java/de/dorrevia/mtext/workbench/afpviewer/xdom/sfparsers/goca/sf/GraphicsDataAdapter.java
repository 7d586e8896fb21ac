/*
 * Wraps a parsed graphics data structured field for the property view: the constructor parses the
 * given leaf node, and createProperties exposes the single mGOCAData field through a
 * GOCAValueAdapter rather than a named LeafProperty.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.goca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.goca.GOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class GraphicsDataAdapter extends AbstractParsedSFAdapter<GraphicsData> {

	public GraphicsDataAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	/**
	 * Static because the argument to super must exist before the instance does; an IOException
	 * from building the accessor or parsing stops construction.
	 */
	private static GraphicsData getParser(AFPLeafNode leafNode) throws IOException {
		return new GraphicsData(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		addProperty(new GOCAValueAdapter(mParsedSF.mGOCAData));
	}	
}
