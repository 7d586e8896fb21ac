/*
 * Builds a structure tree of two page sequences, the first with a note label holding a footnote
 * and the second with a block. It runs the HTML handler through one page per sequence and checks
 * the order of the body's child tags.
 */
package de.dorrevia.mtext.fop.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFContext;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The structure tree of each page sequence becomes HTML in the one body.
 */
class HTMLStructuredDocumentHandlerTest {

    /**
     * Wraps the fragment in an s element so that several siblings parse as one document, then
     * returns the root's children; the parser is namespace aware.
     */
    private static NodeList structure(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader("<s>" + xml + "</s>")))
                .getDocumentElement().getChildNodes();
    }

    @Test
    void footnotesFollowTheirOwnPageSequence() throws Exception {
        StructureTree tree = new StructureTree();
        tree.addPageSequenceStructure(structure("<note-label><footnote/></note-label>"));
        tree.addPageSequenceStructure(structure("<block/>"));
        HTMLStructuredDocumentHandler handler = new HTMLStructuredDocumentHandler();
        IFContext context = new IFContext(FopFactory.newInstance().newFOUserAgent());
        context.setStructureTree(tree);
        handler.setContext(context);
        handler.setResult(new StreamResult(new ByteArrayOutputStream()));
        handler.startDocument();
        // Each sequence is started, given one page and ended in turn, in the same order as the
        // structures were added to the tree.
        for (int i = 0; i < 2; i++) {
            handler.startPageSequence("s" + i);
            // The page size is in millipoints: 595 by 842 points.
            handler.startPage(i, "p" + i, "master", new Dimension(595000, 842000));
            handler.endPage();
            handler.endPageSequence();
        }

        List<String> tags = new ArrayList<>();
        for (HTMLElement element : handler.getStructure().findNodeByName("body").get(0).getChildern()) {
            tags.add(element.getTag());
        }
        // The note label's marker, the footnotes of the first sequence, then the second sequence.
        assertEquals(List.of("sup", "div", "p"), tags);
    }
}
