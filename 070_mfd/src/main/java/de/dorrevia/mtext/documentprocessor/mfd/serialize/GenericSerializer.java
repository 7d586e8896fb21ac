/*
 * Wraps SAX ContentHandler calls so that subclasses write every element in one namespace, fixed at
 * construction, and pass only local names. Element starts and ends and text go straight to the
 * handler given in each call. The serializer holds no state besides the namespace, so one instance
 * can write to several handlers.
 */
package de.dorrevia.mtext.documentprocessor.mfd.serialize;

import org.apache.fop.util.XMLUtil;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GenericSerializer {
    private static final Attributes EMPTY_ATTS = new AttributesImpl();

    protected final String mMainNamespace;

    public GenericSerializer(String mainNamespace) {
        mMainNamespace = mainNamespace;
    }

    public void addAttribute(AttributesImpl atts, final String localName, final String value) {
        XMLUtil.addAttribute(atts, localName, value);
    }

    public void startElement(ContentHandler handler, final String localName, final Attributes atts) throws SAXException {
        // The local name doubles as the qualified name, so elements carry no prefix and resolve
        // through whatever prefix mapping the caller has opened.
        handler.startElement(mMainNamespace, localName, localName, atts);
    }

    public void startElement(ContentHandler handler, final String localName) throws SAXException {
        startElement(handler, localName, EMPTY_ATTS);
    }

    public void endElement(ContentHandler handler, final String localName) throws SAXException {
        handler.endElement(mMainNamespace, localName, localName);
    }

    public void characters(ContentHandler handler, final String str) throws SAXException {
        // The whole string goes out as one chunk; a null string throws NullPointerException at
        // toCharArray.
        handler.characters(str.toCharArray(), 0, str.length());
    }
}
