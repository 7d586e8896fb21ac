package de.dorrevia.mtext.workbench.project.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Templates property page: its tree shows the templates root's children, so the templates
 * section with the project's templates is its top item, also when a node comes before the
 * configuration element (as the editor's DOM holds the XML declaration); a template added there
 * goes under that section. The core's extension lookup opens an SWT display: runs on the Xvfb
 * display that the surefire configuration names; skipped where Xvfb is missing.
 */
class ProjectConfigurationXmlHelperTest {

    private static Document sDocument;

    @BeforeAll
    static void startDisplay() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "No Xvfb here");
        new ProcessBuilder("Xvfb", display, "-nolisten", "tcp", "-terminate")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        File socket = new File("/tmp/.X11-unix/X" + display.substring(1));
        for (int i = 0; i < 50 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void theTemplatesRootHoldsTheProjectsTemplates() throws Exception {
        ProjectConfigurationXmlHelper helper = helperFor("<?xml-stylesheet href='a.xsl'?>"
            + "<configuration xmlns='http://www.dorrevia.de/mtext/projectConfiguration'>"
            + "<templates><template expression='letter.mtx'/></templates></configuration>");

        Node templates = helper.getTemplatesNode();
        assertEquals(helper.getTemplatesRoot(), templates.getParentNode());
        assertEquals(templates, helper.addTemplateNode("offer.mtx", null).getParentNode());
    }

    @Test
    void aFolderAfterACommentIsRemoved() throws Exception {
        ProjectConfigurationXmlHelper helper = helperFor(
            "<configuration xmlns='http://www.dorrevia.de/mtext/projectConfiguration'><folders><!-- c -->"
            + "<folder expression='a'/><folder expression='b'/></folders></configuration>");

        helper.removeFolderNode("a");
        Node folders = helper.getFoldersNode();
        assertEquals(1, folders.getChildNodes().getLength());
        assertEquals("b", ((Element) folders.getFirstChild()).getAttribute("expression"));
    }

    private static ProjectConfigurationXmlHelper helperFor(String xml) throws Exception {
        sDocument = DOMUtils.loadDocument(new StringReader(xml));
        return new ProjectConfigurationXmlHelper() {
            @Override
            public Document getDocument() {
                return sDocument;
            }
        };
    }
}
