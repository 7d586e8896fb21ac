/*
 * Parses a single ActionLink element straight from XML and checks that its script attribute
 * becomes the script object's text.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import org.junit.jupiter.api.Test;

import javax.xml.stream.XMLInputFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ActionLinkDeserializerTest {

    @Test
    void scriptAttributeIsReadAsScript() throws Exception {
        String xml = "<ActionLink xmlns=\"urn:dorrevia:mtext:tonic:dom\" id=\"link\" script=\"run()\"/>";

        ActionLink link = new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), ActionLink.class, null);

        // The attribute text comes through unchanged: run() in, run() out.
        assertEquals("run()", link.getScriptObject().getScript());
    }
}
