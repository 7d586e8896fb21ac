package de.dorrevia.mtext.workbench.common.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Project property pages: after Remove All took a section away, Add re-creates it under
 * the configuration element, also when the document holds a node before that element (as the
 * editor's DOM holds the XML declaration).
 */
class ProjectConfigurationXMLReaderTest {

    @Test
    void sectionsAreCreatedAgainUnderTheConfigurationAfterRemoveAll() throws Exception {
        Document document = DOMUtils.loadDocument(new StringReader("<?xml-stylesheet href='a.xsl'?>"
            + "<configuration xmlns='http://www.dorrevia.de/mtext/projectConfiguration'>"
            + "<folders/><dataprovisioning/></configuration>"));
        ProjectConfigurationXMLReader reader = new ProjectConfigurationXMLReader(document);
        DOMUtils.removeNode(reader.getDataProvisioningNode());
        DOMUtils.removeNode(reader.getFoldersNode());

        Node dataProvisioning = reader.getDataProvisioningNode();
        Node folders = reader.getFoldersNode();

        assertEquals(document.getDocumentElement(), dataProvisioning.getParentNode());
        assertEquals(document.getDocumentElement(), folders.getParentNode());
        assertEquals(dataProvisioning, reader.getDataProvisioningNode());
    }
}
