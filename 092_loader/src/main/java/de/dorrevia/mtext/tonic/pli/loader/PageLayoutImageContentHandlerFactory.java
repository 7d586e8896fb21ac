/*
 * Maps the page layout image XML namespace to a fresh PageLayoutImageContentHandler on every call,
 * so each document is built by its own handler.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class PageLayoutImageContentHandlerFactory implements ContentHandlerFactory {

    @Override
    public String[] getSupportedNamespaces() {
        return new String[] { "urn:dorrevia:mtext:tonic:pli" };
    }

    @Override
    public ContentHandler createContentHandler() throws SAXException {
        return new PageLayoutImageContentHandler();
    }

}
