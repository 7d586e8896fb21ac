/*
 * Registers the doc-info namespace and hands out a new DocInfoContentHandler for each call,
 * because each handler keeps the state of one element.
 */
package de.dorrevia.mtext.format.extensions.docinfo;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class DocInfoContentHandlerFactory implements ContentHandlerFactory {
	private static final String[] NAMESPACES = new String[] { DocInfoObj.NS };

	@Override
	public ContentHandler createContentHandler() throws SAXException {
		return new DocInfoContentHandler();
	}

	@Override
	public String[] getSupportedNamespaces() {
		return NAMESPACES;
	}
}
