package de.dorrevia.mtext.format.extensions.pagecounting;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Supplies handlers for foreign XML in the pageless namespace only.
 */
public class PagelessContentHandlerFactory implements ContentHandlerFactory
{

    /**
     * The same array is returned to every caller, so changing it changes this factory's
     * namespaces.
     */
    private static final String[] NAMESPACES = {PagelessExtension.NS};

    /**
     * @return Returns the namespaces for which this factory can generate
     * ContentHandlers.
     * @see ContentHandlerFactory#getSupportedNamespaces()
     */
    @Override
    public String[] getSupportedNamespaces()
    {
        return NAMESPACES;
    }


    /**
     * @return a new ContentHandler instance for processing the
     * foreign object's XML
     * @throws org.xml.sax.SAXException if the instance cannot be created
     * @see org.apache.fop.util.ContentHandlerFactory#createContentHandler()
     */
    @Override
    public ContentHandler createContentHandler() throws SAXException
    {
        // Each call gets a new handler because a handler keeps state while it reads one element.
        return new PagelessContentHandler();
    }
}
