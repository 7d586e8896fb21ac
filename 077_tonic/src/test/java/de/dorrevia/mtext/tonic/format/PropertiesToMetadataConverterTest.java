/*
 * Reads a small data set from XML, then lets PropertiesToMetadataConverter apply job properties to
 * its single metadata node. The test resolves every property path to that one node, so it checks
 * how several values of one property are applied, not how names are matched.
 */
package de.dorrevia.mtext.tonic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChange;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/**
 * Document properties of a format job become value changes of metadata nodes.
 */
class PropertiesToMetadataConverterTest {

    /**
     * The metadata node is of type number and starts with the value 1.
     */
    private static final String DATA_SET = "<DataWithDefinition xmlns=\"urn:dorrevia:mtext:tonic:dom\">"
            + "<Definition name=\"Metadata\"><DataNodeDef name=\"VariableAGE\" data-type=\"number\"></DataNodeDef></Definition>"
            + "<Data name=\"Metadata\"><UserNode name=\"VariableAGE\"><Value><![CDATA[number:1]]></Value></UserNode></Data>"
            + "</DataWithDefinition>";

    /** A single-value node whose first property value does not parse still records the later one. */
    @Test
    void laterValueOfSingleNodeIsRecordedWhenFirstFailsToParse() throws Exception {
        DataWithDefinition dataSet = new Reader().read(new XMLStreamReaderInput(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(DATA_SET))), DataWithDefinition.class, null);
        // The data holds exactly one user node, so the first child is the node the test looks at.
        DataNode node = dataSet.getData().getChildren().iterator().next();
        MultiProperties props = new MultiProperties();
        // The first value does not parse as a number and the second does.
        props.setProperty("*Age", new String[] { "none", "42" });

        // The resolver ignores the path and always answers the node.
        List<DataChange> changes = PropertiesToMetadataConverter.convert(props, path -> node);

        assertEquals(1, changes.size());
        // The node's value is a Long afterwards, so the value 1 it started with was replaced.
        assertEquals(42L, node.getValue());
    }
}
