/*
 * Registers the font-configuration namespace and creates a new FontConfigContentHandler for each
 * call, since each handler keeps per-element state.
 */
package de.dorrevia.mtext.format.extensions.fontconfig;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FontConfigContentHandlerFactory implements ContentHandlerFactory {
	private static final String[] NAMESPACES = new String[] { FontConfigExtension.NS };

	@Override
	public ContentHandler createContentHandler() throws SAXException {
		return new FontConfigContentHandler();
	}

	@Override
	public String[] getSupportedNamespaces() {
		return NAMESPACES;
	}
}
