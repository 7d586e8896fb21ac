/*
 * Presents a parsed graphics data descriptor field as properties. The constructor builds a
 * structured field accessor for the leaf node, parses it into a GraphicsDataDescriptor and passes
 * that to the base class. createProperties then reads the window specification and current
 * defaults from the inherited mParsedSF and wraps each in its own object adapter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.goca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.goca.sf.graphicsdatadescriptor.GDDCurrentDefaultsObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.goca.sf.graphicsdatadescriptor.GDDWindowSpecificationObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class GraphicsDataDescriptorAdapter extends AbstractParsedSFAdapter<GraphicsDataDescriptor> {

	public GraphicsDataDescriptorAdapter(AFPLeafNode leafNode) throws IOException {
		super(getParser(leafNode));
	}

	private static GraphicsDataDescriptor getParser(AFPLeafNode leafNode) throws IOException {
		return new GraphicsDataDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties() {
		// Window specification is added before current defaults, and each sub-object gets a
		// dedicated adapter instead of a flat leaf value.
		addProperty(new GDDWindowSpecificationObjectAdapter(mParsedSF.mWindowSpecification));
		addProperty(new GDDCurrentDefaultsObjectAdapter(mParsedSF.mCurrentDefaults));
	}
}
