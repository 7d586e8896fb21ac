package de.dorrevia.mtext.fop.render.afp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.AFPValidationReport;
import de.dorrevia.mtext.afpbox.validator.AFPValidator;

/**
 * The AFP renderer writes a document (a print-file form map with a medium map, pages with
 * graphics) that the AFP validator accepts.
 */
class AFPOutputTest {

    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<fo:layout-master-set><fo:simple-page-master master-name=\"A6\" page-width=\"105mm\" page-height=\"148mm\">"
            + "<fo:region-body margin=\"10mm\"/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A6\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<fo:block border=\"1pt solid black\" background-color=\"#ff0000\" height=\"20mm\"/>"
            + "<fo:block break-before=\"page\" border-top=\"2pt dashed blue\" height=\"10mm\"/>"
            + "</fo:flow></fo:page-sequence></fo:root>";

    @Test
    void documentPassesTheValidator(@TempDir Path dir) throws Exception {
        FopFactory factory = FopFactory.newInstance();
        FOUserAgent userAgent = factory.newFOUserAgent();
        IFDocumentHandler handler = new AFPDocumentHandlerMaker().makeIFDocumentHandler(userAgent);
        userAgent.setDocumentHandlerOverride(handler);

        File afp = dir.resolve("out.afp").toFile();
        try (OutputStream out = new FileOutputStream(afp)) {
            Fop fop = factory.newFop("application/X-kw-afp", userAgent, out);
            TransformerFactory.newInstance().newTransformer().transform(
                    new StreamSource(new StringReader(FO)), new SAXResult(fop.getDefaultHandler()));
        }

        byte[] data = Files.readAllBytes(afp.toPath());
        assertTrue(data.length > 0 && data[0] == 0x5A);
        AFPValidationReport report = AFPValidator.validate(afp, new AFPValidationConfig(), AFPValidator.defaultTasks());
        assertTrue(report.passes(AFPValidationMessage.Severity.ERROR), report.getMessages()::toString);
    }
}
