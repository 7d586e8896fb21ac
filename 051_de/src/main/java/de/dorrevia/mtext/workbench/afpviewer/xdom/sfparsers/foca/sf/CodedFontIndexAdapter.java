/*
 * Exposes a CodedFontIndex, parsed from one AFP leaf node, to the viewer as properties. The parser
 * gets a structured field accessor and a coded font control, both built from that same node. Its
 * repeating groups become one child property.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFRepeatingGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.CodedFontControlFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;

import java.io.IOException;

public class CodedFontIndexAdapter extends AbstractParsedSFAdapter<CodedFontIndex> {

	public CodedFontIndexAdapter(AFPLeafNode leafNode) throws IOException {
		// The parser is made in a static helper because Java allows no instance code before super;
		// an IOException thrown there leaves no adapter.
		super(getParser(leafNode));
	}

	private static CodedFontIndex getParser(AFPLeafNode leafNode) throws IOException {
		return new CodedFontIndex(new StructuredFieldAccessorFactory().build(leafNode),
				new CodedFontControlFactory().build(leafNode));
	}

	public void createProperties() {
		// The whole repeating-group collection goes into one SFRepeatingGroupAdapter rather than
		// one property per group.
		this.addProperty(new SFRepeatingGroupAdapter<>(this.mParsedSF.mRepeatingGroups));
	}

}
