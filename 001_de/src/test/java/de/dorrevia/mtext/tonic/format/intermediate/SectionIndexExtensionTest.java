/*
 * Feeds the extension's SAX events into a JAXP TransformerHandler whose result is a DOMResult, so
 * the output can be read back as a DOM document.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Writing the section index extension as SAX events.
 */
class SectionIndexExtensionTest {

    /** Section index 3 written into a DOM document. */
    @Test
    void writesTheSectionIndexIntoADocument() throws Exception {
        TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        DOMResult result = new DOMResult();
        handler.setResult(result);

        // The test opens and closes the document itself, around toSAX.
        handler.startDocument();
        new SectionIndexExtension(3).toSAX(handler);
        handler.endDocument();

        Document document = (Document) result.getNode();
        assertEquals("3", document.getDocumentElement().getTextContent());
        // The root element holds the text 3 and lies in the SectionIndexExtension.NS namespace.
        assertEquals(SectionIndexExtension.NS, document.getDocumentElement().getNamespaceURI());
    }
}
