/*
 * Writes a TestCases collection of two named cases, the second one active, to XML through Writer
 * and StAX, then reads it back through Reader. It checks that the count, the order and the active
 * case survive the round trip.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Test cases are written and read back through the registered serializers, as the workbench saves
 * them beside a template.
 */
class TestCasesSerializationTest {

    @Test
    void testCasesRoundTrip() throws Exception {
        TestCases testCases = new TestCases();
        // Each Builder is given the collection and a name, and the later size check of 2 depends
        // on both cases being in it.
        new TestCase.Builder(testCases).setName("kunde1");
        new TestCase.Builder(testCases).setName("kunde2");
        // The second case is made active so that the active-case check cannot pass just by
        // defaulting to the first case.
        testCases.activateTestCase(testCases.getTestCase("kunde2"));

        StringWriter written = new StringWriter();
        new Writer().write(testCases, new XMLStreamWriterOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(written)));
        TestCases read = new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
                .createXMLStreamReader(new StringReader(written.toString()))), TestCases.class, null);

        assertEquals(2, read.size());
        assertEquals("kunde1", read.get(0).getName());
        // The active case is checked by name rather than by index, so the check shows that the
        // active marker itself was read back.
        assertEquals("kunde2", read.getActiveTestCase().getName());
    }
}
