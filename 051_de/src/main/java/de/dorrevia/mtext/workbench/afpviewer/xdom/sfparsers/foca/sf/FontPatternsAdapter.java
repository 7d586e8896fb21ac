/*
 * Shows the raw pattern bytes of a FontPatterns structured field, parsed from one AFP leaf node,
 * as a single hex dump property. Unlike the index, orientation, position and map adapters, the
 * parser needs only the structured field accessor, with no font control.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;

import java.io.IOException;

public class FontPatternsAdapter extends AbstractParsedSFAdapter<FontPatterns> {
	
	public FontPatternsAdapter(AFPLeafNode leafNode) throws IOException {
		// The static helper is required because no instance code may run before super; an
		// IOException leaves no adapter.
		super(getParser(leafNode));
	}
	
	private static FontPatterns getParser(AFPLeafNode leafNode) throws IOException {
		return new FontPatterns(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	public void createProperties() {
		// HexDumpLeafProperty with ByteArrayFormatter is used here instead of LeafProperty,
		// because the one value is a byte array of pattern data.
		this.addProperty(new HexDumpLeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPatterns.mPatternData", new ByteArrayFormatter(this.mParsedSF.mPatternData)));
	}
}
