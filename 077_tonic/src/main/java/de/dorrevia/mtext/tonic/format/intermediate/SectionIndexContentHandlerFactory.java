/*
 * Registers with FOP's content-handler lookup for the section-index namespace and returns a fresh
 * SectionIndexContentHandler on each request, so parse state is never shared between uses.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Creates content handlers for the {@link SectionIndexExtension} namespace
 */
public class SectionIndexContentHandlerFactory implements ContentHandlerFactory
{
    public String[] getSupportedNamespaces()
    {
        return new String[]
        { SectionIndexExtension.NS };
    }

    public ContentHandler createContentHandler() throws SAXException
    {
        return new SectionIndexContentHandler();
    }
}
