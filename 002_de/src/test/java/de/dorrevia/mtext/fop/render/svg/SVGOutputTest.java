/*
 * Renders a two-page FO document through FOP, using the SVG document handler set as the override
 * for a custom MIME type. It then checks the output text for the SVG root element, one page
 * element for each page, and both texts.
 */
package de.dorrevia.mtext.fop.render.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.junit.jupiter.api.Test;

/** The SVG renderer writes each page of a document, with its text, into one SVG document. */
class SVGOutputTest {

    /**
     * break-before="page" forces the second block onto a new page, so the document has exactly two
     * pages.
     */
    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<fo:layout-master-set><fo:simple-page-master master-name=\"A6\" page-width=\"105mm\" page-height=\"148mm\">"
            + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A6\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<fo:block>First page</fo:block><fo:block break-before=\"page\">Second page</fo:block>"
            + "</fo:flow></fo:page-sequence></fo:root>";

    @Test
    void pagesAndText() throws Exception {
        FopFactory factory = FopFactory.newInstance();
        FOUserAgent userAgent = factory.newFOUserAgent();
        IFDocumentHandler handler = new SVGDocumentHandlerMaker().makeIFDocumentHandler(userAgent);
        // With the override set, newFop renders through this handler.
        userAgent.setDocumentHandlerOverride(handler);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fop fop = factory.newFop("application/X-kw-svg", userAgent, out);
        TransformerFactory.newInstance().newTransformer().transform(
                new StreamSource(new StringReader(FO)), new SAXResult(fop.getDefaultHandler()));

        String svg = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(svg.contains("<svg xmlns=\"http://www.w3.org/2000/svg\""));
        // With a limit of -1, split keeps trailing empty pieces, so the number of pieces minus one
        // counts occurrences: two page elements give three pieces.
        assertEquals(2, svg.split("<page ", -1).length - 1);
        assertTrue(svg.contains(">First page</text>") && svg.contains(">Second page</text>"));
    }
}
