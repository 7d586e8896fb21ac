/*
 * Supplies a new marking content handler for each parse of XML in the marking namespace.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class OutputMarkingContentHandlerFactory implements ContentHandlerFactory
{
    @Override
    public ContentHandler createContentHandler() throws SAXException
    {
        return new OutputMarkingContentHandler();
    }

    @Override
    public String[] getSupportedNamespaces()
    {
        // A new array each call, so callers cannot change the shared namespace list.
        return new String[] {OutputMarkingXMLConst.NS};
    }
}
