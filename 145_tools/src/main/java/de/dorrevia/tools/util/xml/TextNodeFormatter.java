package de.dorrevia.tools.util.xml;

import org.eclipse.wst.sse.core.internal.format.IStructuredFormatContraints;
import org.w3c.dom.Node;

/**
 * Formattiert einen Text-Node. Tut gar nichts.
 *
 */
public class TextNodeFormatter extends org.eclipse.wst.xml.core.internal.provisional.format.TextNodeFormatter {


	/**
	 * Left empty so text content and its surrounding whitespace stay unchanged.
	 */
	public void format(Node node, IStructuredFormatContraints formatContraints) {
		// tut nichts
	}

	public void format(Node node) {
		// tut nichts    
    }

}
