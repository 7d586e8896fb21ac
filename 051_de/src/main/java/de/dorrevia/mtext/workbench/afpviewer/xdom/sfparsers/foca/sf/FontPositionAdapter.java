/*
 * Shows a FontPosition, parsed from one AFP leaf node, in the viewer. The parser is built from the
 * node's structured field accessor and a font control made from that same node. Its repeating
 * groups are exposed as one child property.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.FontControlFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class FontPositionAdapter extends AbstractParsedSFAdapter<FontPosition> {

	public FontPositionAdapter(AFPLeafNode leafNode) throws IOException {
		// A static helper builds the parser since Java forbids instance code before super; an
		// IOException prevents construction.
		super(getParser(leafNode));
	}

	private static FontPosition getParser(AFPLeafNode leafNode) throws IOException {
		return new FontPosition(new StructuredFieldAccessorFactory().build(leafNode), new FontControlFactory().build(leafNode));
	}

	public void createProperties() {
		// The repeating groups are wrapped as one SFRepeatingGroupAdapter rather than listed one
		// by one.
		this.addProperty(new SFRepeatingGroupAdapter<>(this.mParsedSF.mRepeatingGroups));
	}
}
