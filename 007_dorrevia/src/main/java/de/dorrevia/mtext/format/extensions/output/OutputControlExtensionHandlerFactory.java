/*
 * Registers OutputControlExtensionHandler for the output-control namespace, creating a new handler
 * per call since each handler accumulates text and settings for one parse.
 */
package de.dorrevia.mtext.format.extensions.output;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;

public class OutputControlExtensionHandlerFactory implements ContentHandlerFactory {

    private static final String[] NAMESPACES = new String[] { OutputControlExtensionAttachment.CATEGORY };

    public String[] getSupportedNamespaces() {
        return NAMESPACES;
    }

    public ContentHandler createContentHandler() {
        return new OutputControlExtensionHandler();
    }
}
