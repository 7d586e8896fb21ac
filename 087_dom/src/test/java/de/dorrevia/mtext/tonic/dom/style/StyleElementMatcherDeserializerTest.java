/*
 * Checks that a failed read of a ParStyle, caused by a numberingLevel value the reader rejects,
 * leaves the StyleRefResolver already pushed on the shared ContextRegistry as the current one.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StyleElementMatcherDeserializerTest {

    @Test
    void badMatcherLeavesTheOuterResolverInPlace() {
        // numberingLevel holds a word the reader cannot accept, which makes the read throw.
        String xml = "<ParStyle xmlns=\"urn:dorrevia:mtext:tonic:dom\" numberingLevel=\"first\"/>";
        StyleRefResolver outer = new ContentElement.StyleReferenceResolver(null);

        ContextRegistry.getInstance().push(StyleRefResolver.class, outer);
        try {
            assertThrows(SerializationException.class, () -> new Reader().read(new XMLStreamReaderInput(
                    XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), ParStyle.class, null));

            // After the failure the outer resolver must still be current, so nothing pushed during
            // reading is left on top of it.
            assertSame(outer, ContextRegistry.getInstance().get(StyleRefResolver.class));
        } finally {
            // Removed in finally, so the shared registry is cleared even if an assertion fails.
            ContextRegistry.getInstance().remove(StyleRefResolver.class, outer);
        }
    }
}
