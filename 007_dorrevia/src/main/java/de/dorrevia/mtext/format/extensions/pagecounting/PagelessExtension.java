package de.dorrevia.mtext.format.extensions.pagecounting;

import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extension object that marks content as pageless and serializes itself as a "pageless" element.
 */
public class PagelessExtension implements XMLizable {
    /**
     * PagelessContentHandler matches on these two values, so output written under other values
     * will not be read back.
     */
    static final String NS = "urn:dorrevia:mtext:tonic:pageless";
    static final String IS_PAGELESS = "pageless";

    final private boolean mIsPageless;

    public PagelessExtension() {
        mIsPageless = true;
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        // Map the default (empty) prefix to the NS namespace
        handler.startPrefixMapping("", NS);
        // The qualified name equals the local name because NS is mapped to the empty prefix.
        handler.startElement(NS, IS_PAGELESS, IS_PAGELESS, new AttributesImpl());
        char[] chars = Boolean.toString(mIsPageless).toCharArray();
        handler.characters(chars, 0, chars.length);
        handler.endElement(NS, IS_PAGELESS, IS_PAGELESS);
        handler.endPrefixMapping("");
    }
}
