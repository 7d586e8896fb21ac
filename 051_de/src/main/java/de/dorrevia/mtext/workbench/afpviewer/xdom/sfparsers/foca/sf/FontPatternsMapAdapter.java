/*
 * Shows a FontPatternsMap, parsed from one AFP leaf node, in the viewer. The parser gets the
 * node's structured field accessor and a font control built from the same node. Its repeating
 * groups become one child property.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.FontControlFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class FontPatternsMapAdapter extends AbstractParsedSFAdapter<FontPatternsMap> {

	public FontPatternsMapAdapter(AFPLeafNode leafNode) throws IOException {
		// The parser comes from a static helper because nothing may run before super; an
		// IOException from it means the adapter is never built.
		super(getParser(leafNode));
	}

	private static FontPatternsMap getParser(AFPLeafNode leafNode) throws IOException {
		return new FontPatternsMap(new StructuredFieldAccessorFactory().build(leafNode), new FontControlFactory().build(leafNode));
	}

	public void createProperties() {
		// Every repeating group is passed together to one SFRepeatingGroupAdapter.
		this.addProperty(new SFRepeatingGroupAdapter<>(this.mParsedSF.mRepeatingGroups));
	}

}
