package de.dorrevia.mtext.tonic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Tonic formatter (L9): a factory built from a destination configuration formats a small Tonic
 * document for a PDF destination (its IF document handler and painter, fonts and FOP factory from
 * the destination caches); the text is read back from the PDF.
 */
class MTextFormatterTonicTest {

    private static final String DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
            + "<Document><Section><Container><Par><Span><Text>Hello Tonic world.</Text></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";

    private static String previousContext;
    private static MTextFormatterFactoryTonic factory;
    private static FormatterConfiguration configuration;

    @BeforeAll
    static void setUp(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());

        String font = MTextFormatterTonicTest.class
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File file = new File(dir, "configuration.xml");
        Files.writeString(file.toPath(), "<configuration>\n"
                + " <fonts><font-set name='pdf'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/>"
                + "<font-triplet name='SANS' style='normal' weight='normal'/></font></font-set></fonts>\n"
                + " <destinations><destination name='pdf'><font-set name='pdf'/><renderer mime-type='application/pdf'/></destination></destinations>\n"
                + "</configuration>\n");

        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        resourceProvider.setRootPath(dir.getAbsolutePath());
        configuration = (FormatterConfiguration) new FormatterConfigurationParser(resourceProvider)
                .parse(new StreamSource(file), "test");
        factory = new MTextFormatterFactoryTonic(configuration, resourceProvider, new DummyUserInformationProvider());
    }

    @AfterAll
    static void tearDown() {
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void formatsTonicDocumentToPdf() throws Exception {
        MTextFormatterTonic formatter = factory.createFormatter(configuration.getDestination("pdf"), "application/pdf", null,
                Language.fromLanguage("en"));
        Content content = new Content();
        content.setTonicContent(DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int pages = formatter.format(new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), content, out);

        assertEquals(1, pages);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            assertEquals(1, pdf.getNumberOfPages());
            assertEquals("Hello Tonic world.", new PDFTextStripper().getText(pdf).trim());
        }
    }
}
