/*
 * Round-trips a small document through the Reader and Writer. A fixed XML string is parsed into a
 * Root, a style value and a text node in the tree are checked, and the tree is written back and
 * must equal the input exactly. Variants of the same string check two more cases: an InlineImage
 * inside a Marker is read as the marker's item, and a document cut off before its closing Root tag
 * fails with a SerializationException wrapping the StAX parse error.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A Tonic document is built from its serialised form and written back unchanged.
 */
class DocumentSerializationTest {

    /**
     * Written without XML declaration, whitespace or line breaks, so the writer's output can be
     * compared with it character for character.
     */
    private static final String DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
            + "<Document><Section><Container><Style><BackgroundColor>rgb(255,0,0)</BackgroundColor></Style>"
            + "<Par><Span><Text>Hello </Text></Span><Span><Text>world</Text></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";

    /**
     * Shared by all three tests, so each parses with the same StAX reader setup and target class
     * Root.
     */
    private static Root read(String xml) throws Exception {
        return new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), Root.class, null);
    }

    @Test
    void readsDocumentAndWritesItBack() throws Exception {
        Root root = read(DOCUMENT);

        Section section = (Section) root.getRootPart().getDocument().getChildren().get(0);
        Container container = (Container) section.getChildren().get(0);
        // rgb(255,0,0) is read as red with alpha ALPHA_OPAQUE.
        assertEquals(Color.fromRGBA(255, 0, 0, Color.ALPHA_OPAQUE), container.getStyle().getBackgroundColor());
        Par par = (Par) container.getChildren().get(0);
        // The two spans stay separate: the second span's first item is world, not merged into
        // Hello.
        assertEquals("world", ((Text) ((Span) par.getChildren().get(1)).getItems().get(0)).getText());

        StringWriter written = new StringWriter();
        new Writer().write(root, new XMLStreamWriterOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(written)));
        // Exact string equality means element order, the namespace and empty elements such as
        // DataDefinition must come out as they went in.
        assertEquals(DOCUMENT, written.toString());
    }

    @Test
    void inlineImageInsideMarkerIsRead() throws Exception {
        // The second span's Text is replaced by a Marker holding one InlineImage.
        Root root = read(DOCUMENT.replace("<Text>world</Text>", "<Marker name=\"logo\"><InlineImage uri=\"logo.png\"/></Marker>"));

        Section section = (Section) root.getRootPart().getDocument().getChildren().get(0);
        Par par = (Par) ((Container) section.getChildren().get(0)).getChildren().get(0);
        Marker marker = (Marker) ((Span) par.getChildren().get(1)).getItems().get(0);
        // The marker holds exactly one item, the image with its uri attribute.
        assertEquals(1, marker.getItems().size());
        assertEquals("logo.png", ((InlineImage) marker.getItems().get(0)).getUri());
    }

    @Test
    void truncatedDocumentIsRejected() {
        // Cutting at the index of </Root> drops only the closing Root tag, so the input ends
        // inside an open element.
        SerializationException e = assertThrows(SerializationException.class,
                () -> read(DOCUMENT.substring(0, DOCUMENT.indexOf("</Root>"))));
        // The reader wraps the parser's XMLStreamException as the cause.
        assertInstanceOf(XMLStreamException.class, e.getCause());
    }
}
