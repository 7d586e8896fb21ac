package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import org.junit.jupiter.api.Test;

/**
 * A search hit in a data model file is turned into the path of the nodes around it, which the
 * editor then selects.
 */
class NodePathFinderTest {

    @Test
    void aSearchHitOnANodeNameGivesThePathOfNodeNames() {
        String xml = "<DataModel><Node name=\"Order\"><Node name=\"Customer\"></Node></Node></DataModel>";
        int start = xml.indexOf("Customer");

        assertEquals("Order" + DataModelNode.NODE_PATH_SEPARATOR_STRING + "Customer",
            NodePathFinder.findNodeNamePathToDataNode(xml, start, start + "Customer".length()));
    }
}
