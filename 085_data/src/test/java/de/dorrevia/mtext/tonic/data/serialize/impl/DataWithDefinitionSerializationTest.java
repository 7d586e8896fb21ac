/*
 * Reads an XML data set with one definition of two nodes and the matching user nodes through the
 * StAX-backed Reader. It then checks the typed values and data types, writes the set back with
 * Writer and expects exactly the same text. A second test expects a value that lacks its type
 * prefix to fail with a message that names the value.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Tonic data set (definition and data) is read from its serialised form and written back.
 */
class DataWithDefinitionSerializationTest {

    /**
     * Each CDATA value carries a type prefix before the colon. "Name" has no data-type attribute,
     * and the test expects it to read as text.
     */
    private static final String DATA_SET = "<DataWithDefinition xmlns=\"urn:dorrevia:mtext:tonic:dom\">"
            + "<Definition name=\"Customer\"><DataNodeDef name=\"Name\"></DataNodeDef>"
            + "<DataNodeDef name=\"Age\" data-type=\"number\"></DataNodeDef></Definition>"
            + "<Data name=\"Customer\"><UserNode name=\"Name\"><Value><![CDATA[string:Alice]]></Value></UserNode>"
            + "<UserNode name=\"Age\"><Value><![CDATA[number:42]]></Value></UserNode></Data>"
            + "</DataWithDefinition>";

    /**
     * A fresh StAX stream is built over the string on each call, so every test reads its own
     * input.
     */
    private static DataWithDefinition read(String xml) throws Exception {
        return new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), DataWithDefinition.class, null);
    }

    @Test
    void readsDataSetAndWritesItBack() throws Exception {
        DataWithDefinition dataSet = read(DATA_SET);

        List<DataNode> nodes = new ArrayList<>();
        dataSet.getData().getChildren().forEach(nodes::add);
        assertEquals(2, nodes.size());
        assertEquals("Alice", nodes.get(0).getValue());
        // TEXT is what a definition without a data-type attribute reads as.
        assertEquals(DataType.TEXT, nodes.get(0).getDefinition().getDataType());
        // "number:42" comes back as a Long, not as an Integer or a Double.
        assertEquals(42L, nodes.get(1).getValue());
        assertEquals(DataType.NUMBER, nodes.get(1).getDefinition().getDataType());

        StringWriter written = new StringWriter();
        new Writer().write(dataSet, new XMLStreamWriterOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(written)));
        // The comparison is on the exact text, so the attribute order, the empty elements written
        // as start and end tags, and the CDATA wrapping must all come back unchanged.
        assertEquals(DATA_SET, written.toString());
    }

    @Test
    void rejectsValueWithoutTypePrefix() {
        SerializationException e = assertThrows(SerializationException.class,
                () -> read(DATA_SET.replace("string:Alice", "Alice")));
        // The message is also passed as the failure text, so a failed check shows what the
        // exception said.
        assertTrue(e.getMessage().contains("Alice"), e.getMessage());
    }
}
