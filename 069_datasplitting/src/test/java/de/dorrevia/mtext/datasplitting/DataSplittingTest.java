/*
 * Tests splitting an XML batch into one DOM part per document, using DataSplittingUtils with a
 * model from DataSplittingLoader. A model names the element that marks each document and the
 * header paths copied into every part, and may add namespaces, filters and a group condition.
 * split loads the model from a stream, runs the data through it and collects each part's node,
 * which the tests then query with XPath. The tests cover plain splitting with the header and
 * grouping of adjacent documents by a value, including a value that forces a part of its own. They
 * also cover filters, prefixes taken from the model, a save and reload that drops blank rules, and
 * a model given as a DOMSource.
 */
package de.dorrevia.mtext.datasplitting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class DataSplittingTest {

    /**
     * Three letters under one header: the first two share group A and the third has B, which the
     * grouping and filter tests rely on.
     */
    private static final String LETTERS =
            "<batch><header><date>2024-05-01</date></header><letters>"
            + "<letter id='1'><group>A</group></letter>"
            + "<letter id='2'><group>A</group></letter>"
            + "<letter id='3'><group>B</group></letter>"
            + "</letters></batch>";

    /** A stream source over the text, as the docstore hands resources to MTextImpl. */
    private static StreamSource xml(String text) {
        // Each call wraps new bytes, so every source is fresh and is read once.
        return new StreamSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The boundary rule marks each letter as a document and the header rule copies the header into
     * every part; any extra rules follow them.
     */
    private static String model(String rules) {
        return "<splitting><document-boundary-rule>/batch/letters/letter</document-boundary-rule>"
                + "<header-rules><header-rule>/batch/header</header-rule></header-rules>" + rules + "</splitting>";
    }

    /** Splits as MTextImpl.splitDataSource does: the model loaded from its stream, then the data run through it. */
    private static List<Node> split(String data, String model) throws IOException, SAXException {
        DataSplittingModel splittingModel = DataSplittingLoader.loadDataSplittingModel(xml(model).getInputStream());
        List<Node> parts = new ArrayList<>();
        // The callback receives each part in turn; getSource may throw IOException, which is
        // wrapped because the lambda cannot throw it.
        DataSplittingUtils.runSplitting(xml(data), splittingModel, (DataSource part) -> {
            try {
                parts.add(((DOMSource) part.getSource()).getNode());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return parts;
    }

    private static String eval(String xpath, Node node) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, node);
    }

    @Test
    void eachDocumentGetsItsOwnPartWithTheHeader() throws Exception {
        List<Node> parts = split(LETTERS, model(""));

        // Each part keeps the full path down to a single letter plus the header, and parts come in
        // input order.
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("2024-05-01", eval("/batch/header/date", parts.get(i)));
            assertEquals("1", eval("count(/batch/letters/letter)", parts.get(i)));
            assertEquals(String.valueOf(i + 1), eval("/batch/letters/letter/@id", parts.get(i)));
        }
    }

    @Test
    void consecutiveDocumentsWithTheSameGroupValueShareAPart() throws Exception {
        List<Node> parts = split(LETTERS, model("<GroupCondition>group</GroupCondition>"));

        // Letters 1 and 2 both have group A and are adjacent, so they share a part, and letter 3
        // with group B forms the second part.
        assertEquals(2, parts.size());
        assertEquals("12", eval("concat(/batch/letters/letter[1]/@id, /batch/letters/letter[2]/@id)", parts.get(0)));
        assertEquals("3", eval("/batch/letters/letter/@id", parts.get(1)));

        // the value __SPLIT__ makes a document a part of its own
        parts = split(LETTERS.replace("<letter id='2'><group>A", "<letter id='2'><group>__SPLIT__"),
                model("<GroupCondition>group</GroupCondition>"));
        assertEquals(3, parts.size());
    }

    @Test
    void documentsThatFailAFilterAreLeftOut() throws Exception {
        // Letter 3 fails group = 'A' and letter 2 fails @id != '2', which leaves only letter 1,
        // since a document must pass every filter.
        List<Node> parts = split(LETTERS, model("<Filters><Filter>group = 'A'</Filter><Filter>@id != '2'</Filter></Filters>"));

        assertEquals(1, parts.size());
        assertEquals("1", eval("/batch/letters/letter/@id", parts.get(0)));
    }

    @Test
    void rulesNameElementsByTheModelsPrefixNotTheDatas() throws Exception {
        // The data uses prefix x and the model uses n for the same URI; because matching goes by
        // URI, both letters are found.
        String data = "<x:batch xmlns:x='urn:letters'><x:letters><x:letter/><x:letter/></x:letters></x:batch>";
        String model = "<splitting><document-boundary-rule>/n:batch/n:letters/n:letter</document-boundary-rule>"
                + "<Namespaces><Namespace prefix='n'>urn:letters</Namespace></Namespaces></splitting>";

        assertEquals(2, split(data, model).size());
    }

    @Test
    void aSavedModelLoadsAgainWithoutItsBlankRules() throws Exception {
        DataSplittingModel model = new DataSplittingModel();
        // The spaces around the rule are gone after reloading, and the blank header rule is
        // dropped.
        model.setDocumentBoundaryRule(" /batch/letters/letter ");
        model.getHeaderRules().add(new DataSplittingXPathRule("/batch/header"));
        model.getHeaderRules().add(new DataSplittingXPathRule("  "));
        model.setNamespace("n", "urn:letters");
        model.addFilter("@id != '2'");
        model.setGroupCondition("group");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataSplittingLoader.saveDataSplittingModel(model, out);
        DataSplittingModel loaded = DataSplittingLoader.loadDataSplittingModel(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("/batch/letters/letter", loaded.getDocumentBoundaryRule());
        // Only the non-blank header rule survives the round trip.
        assertEquals(List.of(new DataSplittingXPathRule("/batch/header")), loaded.getHeaderRules());
        assertEquals("urn:letters", loaded.getNamespaceURI("n"));
        assertEquals(List.of(new DataSplittingXPathRule("@id != '2'")), loaded.getFilters());
        assertEquals("group", loaded.getGroupCondition());
    }

    @Test
    void aModelGivenAsADOMSourceIsReadFromItsDocument() throws Exception {
        // The model is given as a parsed DOM document instead of a stream, and runSplitting reads
        // it from that document.
        Source model = new DOMSource(DOMUtils.loadDocument(xml(model("")).getInputStream()));
        List<Node> parts = new ArrayList<>();
        // Only the number of parts matters here, so null is added for each one.
        DataSplittingUtils.runSplitting(xml(LETTERS), model, part -> parts.add(null));
        assertEquals(3, parts.size());
    }
}
