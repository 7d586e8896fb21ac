package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class AfpPageObjectContentHandlerFactory implements ContentHandlerFactory {

    /**
     * The namespace URIs for which this factory can provide a content handler
     */
	private static final String[] NAMESPACES = new String[] { AfpXmlConst.NAMESPACE };

    /** {@inheritDoc} */
    public ContentHandler createContentHandler() throws SAXException {
        // A new handler is made for each call, because each handler keeps its own parse state.
        return new AfpPageObjectContentHandler();
    }

    /** {@inheritDoc} */
    public String[] getSupportedNamespaces() {
        // The shared array is returned as is, so callers must not change it.
        return NAMESPACES;
    }
}
