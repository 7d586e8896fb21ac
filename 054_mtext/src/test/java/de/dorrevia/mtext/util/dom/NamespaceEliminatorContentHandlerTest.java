/*
 * Checks that NamespaceEliminatorContentHandler removes prefixes and namespace declarations while
 * it forwards all other events to the next handler.
 */
package de.dorrevia.mtext.util.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class NamespaceEliminatorContentHandlerTest
{
    @Test
    void namespacesAreStrippedAndEverythingElsePassedOn() throws Exception
    {
        StringWriter xml = new StringWriter();
        // An identity TransformerHandler serializes the filtered SAX events into the string
        // writer.
        TransformerHandler serializer = ((SAXTransformerFactory)SAXTransformerFactory.newInstance()).newTransformerHandler();
        // Without the declaration the output can be compared with the expected markup directly.
        serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        serializer.setResult(new StreamResult(xml));

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A namespace-aware parser reports prefixes, URIs and prefix mappings, which the handler
        // must remove.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new NamespaceEliminatorContentHandler(serializer));
        reader.parse(new InputSource(new StringReader(
            "<a:root xmlns:a=\"urn:a\" xmlns=\"urn:d\" id=\"1\"><a:item>text</a:item><?pi data?></a:root>")));

        // Both the prefixed and the default namespace declaration are gone, and the prefixes are
        // removed from the names; the plain attribute id, the text and the processing instruction
        // come through unchanged.
        assertEquals("<root id=\"1\"><item>text</item><?pi data?></root>", xml.toString());
    }
}
