/*
 * Tests DOMDiffUtil.addDiffInfo on two one-paragraph documents that differ in one word. Both are
 * parsed from the same XML frame. After the diff call, spans(Root) walks the document's first
 * container and turns each span into its text plus the diff type from its local style. This lets
 * the test compare the marked-up paragraph with one list.
 */
package de.dorrevia.mtext.tonic.domdiff;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.diff.propgroup.DOMDiffProperties;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server's document diff marks, in the document, its own text and the reference's text
 * where the two differ.
 */
class DOMDiffUtilTest {

    private static Root read(String text) throws Exception {
        // Same frame for both documents, so the only difference is the text of their single span.
        String xml = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
                + "<Document><Section><Container><Par><Span><Text>" + text + "</Text></Span></Par></Container></Section></Document>"
                + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";
        return new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), Root.class, null);
    }

    @Test
    void marksRemovedAndAddedWords() throws Exception {
        Root document = read("Hello brave world");
        // The documents differ in the middle word only: brave against kind.
        Root reference = read("Hello kind world");

        // addDiffInfo changes document in place, so the result is read from document afterwards.
        DOMDiffUtil.addDiffInfo(document, reference, Language.fromString("en"), null,
                new ResourceProviderResourceLoader(null));

        // The reference's text stands struck out before the document's own text that replaces it.
        assertEquals(List.of(List.of("Hello ", "kind:CONTENT_ADDED", "brave:CONTENT_REMOVED", " world")), spans(document));
    }

    /** Per paragraph, each span's text with its diff mark. */
    private static List<List<String>> spans(Root document) {
        // Reads only the first section's first container, which is all these documents have.
        Section section = (Section) document.getRootPart().getDocument().getChildren().get(0);
        List<List<String>> pars = new ArrayList<>();
        for (Object parChild : ((Container) section.getChildren().get(0)).getChildren()) {
            List<String> spans = new ArrayList<>();
            for (Object child : ((Par) parChild).getChildren()) {
                Span span = (Span) child;
                // Joins all Text items of the span; any other item type would throw
                // ClassCastException.
                StringBuilder text = new StringBuilder();
                for (SpanItem item : span.getItems()) {
                    text.append(((Text) item).getText());
                }
                // Only the span's local property values are read, so a diff type set on another
                // style does not count.
                Object diff = span.getStyle().getLocalPropertyValues().get(DOMDiffProperties.DIFF_TYPE);
                // Unmarked spans give their bare text; marked ones get a colon and the diff type,
                // for example kind:CONTENT_ADDED.
                spans.add(text + (diff == null ? "" : ":" + diff));
            }
            pars.add(spans);
        }
        return pars;
    }
}
