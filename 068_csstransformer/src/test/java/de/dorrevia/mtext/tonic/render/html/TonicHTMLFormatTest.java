/*
 * Builds a formatter configuration whose html destination uses the Tonic HTML renderer, formats a
 * small Tonic document through it, and parses the output with jsoup. The document defines a
 * greeting computed by script from a customer data node, and its instance supplies the customer
 * value. The expected body text therefore checks that the data definition and script evaluation
 * reached the rendered page. The expected title checks that the document name from the metadata
 * becomes the page title.
 */
package de.dorrevia.mtext.tonic.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A destination with the Tonic HTML renderer formats a Tonic document to HTML: FOP's renderer
 * factory finds the handler through its registered maker, and the text computed from the
 * document's data set stands in the page's body.
 */
class TonicHTMLFormatTest {

    /**
     * The greeting script joins literal text with the customer value, and the instance's DataNode
     * gives customer a string value, so the span renders "Dear ", then the name, then a comma.
     */
    private static final String DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition>"
            + "<DataNodeDef name=\"customer\"/><DataNodeDef name=\"greeting\"><Script>'Dear ' + $customer + ','</Script></DataNodeDef>"
            + "</DataDefinition><Document><Section><Container><Par><Span><Data>$greeting</Data></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"><Data><DataNode name=\"customer\" value=\"string:Alice\"/></Data>"
            + "</RootPartInstance></Root>";

    @Test
    void formatsTonicDocumentToHtml(@TempDir File dir) throws Exception {
        // A TrueType font on the classpath is turned into an external URL form so the
        // configuration can use it as an embed URL.
        String font = getClass()
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File file = new File(dir, "configuration.xml");
        // The Arial and SANS triplets both map to that one font in the set named html, which the
        // html destination uses together with the renderer's MIME type.
        Files.writeString(file.toPath(), "<configuration>\n"
                + " <fonts><font-set name='html'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/>"
                + "<font-triplet name='SANS' style='normal' weight='normal'/></font></font-set></fonts>\n"
                + " <destinations><destination name='html'><font-set name='html'/>"
                + "<renderer mime-type='application/X-tonic-html'/></destination></destinations>\n"
                + "</configuration>\n");
        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        // The provider's root path is the temporary directory that holds the configuration file.
        resourceProvider.setRootPath(dir.getAbsolutePath());
        FormatterConfiguration configuration = (FormatterConfiguration) new FormatterConfigurationParser(resourceProvider)
                .parse(new StreamSource(file), "test");
        // Creates the formatter for the html destination with the Tonic HTML MIME type and
        // English, passing null for the remaining argument.
        MTextFormatterTonic formatter = new MTextFormatterFactoryTonic(configuration, resourceProvider,
                new DummyUserInformationProvider()).createFormatter(configuration.getDestination("html"),
                        TonicHTMLRenderer.MIME_TONIC_HTML, null, Language.fromLanguage("en"));
        Content content = new Content();
        // The content carries the Tonic document as UTF-8 bytes.
        content.setTonicContent(DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        formatter.format(new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), content, out);

        Document html = Jsoup.parse(out.toString(StandardCharsets.UTF_8));
        // The page title is the document name exactly as given, backslashes included.
        assertEquals("\\DEMO\\DEMO\\LETTER", html.title());
        // The greeting is read from paragraphs inside divs within section elements.
        assertEquals("Dear Alice,", html.select("section div p").text());
    }
}
