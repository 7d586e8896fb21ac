/*
 * Formats a one-line document to PDF with the page layout image enabled and reads the PDF text
 * back with PDFBox. A formatter configuration with one font set and one PDF destination is written
 * into a temp directory and parsed through a resource provider rooted there. A formatter is then
 * created for that destination with the default PageLayoutImageConfiguration. The document content
 * is formatted into memory, and the extracted text is compared with the document text followed by
 * the region label and four edge values.
 */
package de.dorrevia.mtext.tonic.pli.loader;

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
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A formatter asked to draw the page layout adds the page layout image to each page; the image
 * loaders registered by this part draw it, so the region's name and its edges' positions (in the
 * default label unit, cm) are read back from the PDF after the document's text.
 */
class PageLayoutImageFormatTest {

    private static final String DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
            + "<Document><Section><Container><Par><Span><Text>Hello Tonic world.</Text></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";

    @Test
    void drawsPageLayoutOfThePage(@TempDir File dir) throws Exception {
        // The font is taken from the test classpath as a URL, so the configuration can name it in
        // embed-url.
        String font = getClass()
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File file = new File(dir, "configuration.xml");
        // Arial and SANS both map to the one embedded font; the pdf destination uses that font set
        // and the PDF renderer.
        Files.writeString(file.toPath(), "<configuration>\n"
                + " <fonts><font-set name='pdf'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/>"
                + "<font-triplet name='SANS' style='normal' weight='normal'/></font></font-set></fonts>\n"
                + " <destinations><destination name='pdf'><font-set name='pdf'/><renderer mime-type='application/pdf'/></destination></destinations>\n"
                + "</configuration>\n");
        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        // Rooted at the temp directory, where the configuration file lies.
        resourceProvider.setRootPath(dir.getAbsolutePath());
        FormatterConfiguration configuration = (FormatterConfiguration) new FormatterConfigurationParser(resourceProvider)
                .parse(new StreamSource(file), "test");
        MTextFormatterFactoryTonic factory = new MTextFormatterFactoryTonic(configuration, resourceProvider,
                new DummyUserInformationProvider());
        // The last argument passes the default PageLayoutImageConfiguration, which switches on the
        // layout image; its labels use cm, as the expected text shows.
        MTextFormatterTonic formatter = factory.createFormatter(configuration.getDestination("pdf"), "application/pdf", null,
                Language.fromLanguage("en"), PageLayoutImageConfiguration.createDefault());
        Content content = new Content();
        // The document's XML goes in as UTF-8 bytes.
        content.setTonicContent(DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The PDF is written to the in-memory stream out, which is read back below.
        formatter.format(new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), content, out);

        // try-with-resources closes the loaded PDDocument after the text is read.
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            String text = new PDFTextStripper().getText(pdf);
            // Expected: the document text, then Body and the values 1.0cm, 28.7cm, 1.0cm and
            // 20.0cm on separate lines. Windows line endings are turned into \n, and the raw text
            // is the failure message.
            assertEquals("Hello Tonic world.Body\n1.0cm\n28.7cm\n1.0cm\n20.0cm", text.trim().replace("\r\n", "\n"), text);
        }
    }
}
