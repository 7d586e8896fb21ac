/*
 * Registers KeyInfoContentHandler for the key-info namespace, giving each createContentHandler
 * call a new handler because the handler keeps per-parse state.
 */
package de.dorrevia.mtext.format.extensions.keys;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class KeyInfoContentHandlerFactory implements ContentHandlerFactory {

    private static final String[] NAMESPACES = new String[]{ KeyInfoObj.NS };

    public ContentHandler createContentHandler() throws SAXException {
        return new KeyInfoContentHandler();
    }

    public String[] getSupportedNamespaces() {
        return NAMESPACES;
    }

}
