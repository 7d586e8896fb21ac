/*
 * Declares the form namespace as the one this factory serves and returns a new FormContentHandler
 * on each call.
 */
package de.dorrevia.mtext.format.extensions.js;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Factory for content handlers of the form namespace.
 */
public class JSContentHandlerFactory implements ContentHandlerFactory {

	
    private static final String[] NAMESPACES 
    = new String[]{JSXMLConst.NAMESPACE}; 
    
    @Override
    public String[] getSupportedNamespaces() {
        // Returns the shared static array, so callers must not modify it.
        return NAMESPACES;
    }

    @Override
    public ContentHandler createContentHandler() throws SAXException {
        return new FormContentHandler();
    }

}
