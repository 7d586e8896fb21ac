/*
 * Implements FOP's ContentHandlerFactory for a single namespace URI and hands out
 * ChartsContentHandler instances.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ChartsContentHandlerFactory implements ContentHandlerFactory {
    public String[] getSupportedNamespaces() {
        return new String[] { "urn:dorrevia:mtext:tonic:charts" };
    }

    @Override
    public ContentHandler createContentHandler() throws SAXException {
        // A new handler on every call, so no handler instance is shared between calls.
        return new ChartsContentHandler();
    }
}
