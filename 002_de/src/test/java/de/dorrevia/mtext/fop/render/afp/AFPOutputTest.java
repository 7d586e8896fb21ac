/*
 * Formats a two-page A6 document to AFP and checks the file twice: a raw byte check for the color
 * management resource, then a full run of the validator, whose report must hold no message at
 * ERROR severity. The renderer's settings come from the user configuration set on the factory. The
 * document handler is built, installed as the override and configured before the Fop for the same
 * MIME type is created.
 */
package de.dorrevia.mtext.fop.render.afp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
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
 * The AFP renderer, configured with an embedded target color profile, writes a document (print-file
 * form map with a medium map, color management resource, pages with graphics) that the AFP
 * validator accepts.
 */
class AFPOutputTest {

    /**
     * The second block's break-before starts a second page; the border, the background and the
     * dashed top border give both pages drawn graphics.
     */
    private static final String FO = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<fo:layout-master-set><fo:simple-page-master master-name=\"A6\" page-width=\"105mm\" page-height=\"148mm\">"
            + "<fo:region-body margin=\"10mm\"/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A6\"><fo:flow flow-name=\"xsl-region-body\">"
            + "<fo:block border=\"1pt solid black\" background-color=\"#ff0000\" height=\"20mm\"/>"
            + "<fo:block break-before=\"page\" border-top=\"2pt dashed blue\" height=\"10mm\"/>"
            + "</fo:flow></fo:page-sequence></fo:root>";

    private static final String CONFIG = "<fop version=\"1.0\"><renderers><renderer mime=\"application/X-kw-afp\">"
            + "<target-color-profile type=\"srgb\" embedded=\"true\"/></renderer></renderers></fop>";

    @Test
    void documentPassesTheValidator(@TempDir Path dir) throws Exception {
        FopFactory factory = FopFactory.newInstance();
        factory.setUserConfig(new DefaultConfigurationBuilder().build(
                new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8))));
        FOUserAgent userAgent = factory.newFOUserAgent();
        IFDocumentHandler handler = new AFPDocumentHandlerMaker().makeIFDocumentHandler(userAgent);
        // The handler is set as the user agent's override and configured before newFop, so
        // rendering goes through this configured instance.
        userAgent.setDocumentHandlerOverride(handler);
        handler.getConfigurator().configure(handler);

        File afp = dir.resolve("out.afp").toFile();
        // The try closes the stream before the checks, so the whole file is on disk when it is
        // read back and validated.
        try (OutputStream out = new FileOutputStream(afp)) {
            Fop fop = factory.newFop("application/X-kw-afp", userAgent, out);
            TransformerFactory.newInstance().newTransformer().transform(
                    new StreamSource(new StringReader(FO)), new SAXResult(fop.getDefaultHandler()));
        }

        // the color management resource: an object container (Begin Object Container X'D3A892')
        String hex = new java.math.BigInteger(1, Files.readAllBytes(afp.toPath())).toString(16);
        // BigInteger drops leading zero bytes, so the hex text begins with the first byte only
        // when that byte is nonzero, as 0x5A is; a first byte below 0x10 would lose a digit.
        assertTrue(hex.startsWith("5a") && hex.contains("d3a892"), hex);
        AFPValidationReport report = AFPValidator.validate(afp, new AFPValidationConfig(), AFPValidator.defaultTasks());
        // The message list is turned into text only when the assertion fails.
        assertTrue(report.passes(AFPValidationMessage.Severity.ERROR), report.getMessages()::toString);
    }
}
