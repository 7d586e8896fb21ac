/*
 * Returns a new TextContentHandler for each parse of the textoperation namespace, the namespace
 * TextOperationSerializer writes, so separate parses never share a partly built object.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TextContentHandlerFactory implements ContentHandlerFactory {
    @Override
    public ContentHandler createContentHandler() throws SAXException {
        return new TextContentHandler();
    }

    @Override
    public String[] getSupportedNamespaces() {
        return new String[]{"textoperation"};
    }
}
