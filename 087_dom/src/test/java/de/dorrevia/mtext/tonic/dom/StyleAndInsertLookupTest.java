/*
 * Tests two lookups. The first resolves a style name from a paragraph style whose parent and
 * parent element style are one and the same object. The second asks DocumentPartVisitor where a
 * new document child would go in a part parsed from XML.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DocumentPartVisitor;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Looking up a referenced style and the place for a new document child.
 */
class StyleAndInsertLookupTest {

    @Test
    void unknownNameFromUnnamedChildStyleOfItsOwnParentIsNotFound() {
        ParStyle parent = ParStyle.builder().setName("body").build();
        // The child has no name and points at body both as parent and as parent element style, so
        // a lookup that climbs both links reaches the same style twice.
        ParStyle child = ParStyle.builder().setParent(parent).setParentElementStyle(parent).build();

        // heading is defined nowhere in the chain, so the resolver must end with null.
        assertNull(new ContentElement.StyleReferenceResolver(child).resolveStyleReference("heading", ParStyle.class));
    }

    @Test
    void documentChildGoesAtTheEndOfThePartWhenTheElementIsInNoSection() throws Exception {
        // The part carries insertionPointRules and holds one Section as its only child.
        String xml = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
                + "<Document><DocumentPart insertionPointRules=\"rules\"><Section><Container><Par><Span><Text>a</Text></Span></Par></Container></Section>"
                + "</DocumentPart></Document>"
                + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";
        Root root = new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), Root.class, null);
        DocumentPart part = (DocumentPart) root.getRootPart().getDocument().getChildren().get(0);

        TreePosition position = new DocumentPartVisitor().getDocumentChildInsertPosition(part);

        // The expected position is index 1 under the part, that is, right after its single child.
        assertEquals(new TreePosition(new TreePosition(part), 1), position);
    }
}
