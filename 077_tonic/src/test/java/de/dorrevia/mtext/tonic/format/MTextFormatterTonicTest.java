/*
 * Builds one formatter factory for the whole class and lets each test format a Tonic document
 * through it into a PDF held in memory, which PDFBox then reads back. The factory and its
 * configuration sit in static fields filled by setUp. setUp first writes a context file and points
 * a system property at it, then writes the formatter configuration: one font set embedding a
 * TrueType font from the classpath and one pdf destination that uses it. Every test asks the
 * factory for a formatter of that destination, hands it the document as UTF-8 bytes and checks the
 * text or pixels of the result. tearDown puts the system property back as it was.
 */
package de.dorrevia.mtext.tonic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Tonic formatter: a factory built from a destination configuration formats a small Tonic
 * document for a PDF destination (its IF document handler and painter, fonts and FOP factory from
 * the destination caches); the text is read back from the PDF. A document with a data set is
 * formatted the way the server's Tonic formatter service calls the formatter (a job started, the
 * content formatted into it, the job ended), and a document with a chart draws the chart.
 */
class MTextFormatterTonicTest {

    /**
     * The smallest document the tests use: an empty data definition, one section with one span of
     * text, and one part instance with index 0; its text is what formatsTonicDocumentToPdf expects
     * to read back.
     */
    private static final String DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
            + "<Document><Section><Container><Par><Span><Text>Hello Tonic world.</Text></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";

    /** A data node of the document's data set and a node the Rhino executor computes from it. */
    private static final String DATA_SET_DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition>"
            + "<DataNodeDef name=\"customer\"/><DataNodeDef name=\"greeting\"><Script>'Dear ' + $customer + ','</Script></DataNodeDef>"
            + "</DataDefinition><Document><Section><Container><Par><Span><Data>$greeting</Data></Span></Par></Container></Section></Document>"
            + "</RootPart><RootPartInstance partIndex=\"0\"><Data><DataNode name=\"customer\" value=\"string:Alice\"/></Data>"
            + "</RootPartInstance></Root>";

    /**
     * A bar chart of 8 x 4 cm, embedded inline in an image whose type names the chart namespace,
     * with one data series of two rows: the month labels and the values 3 and 5.
     */
    private static final String CHART_DOCUMENT = "<Root xmlns=\"urn:dorrevia:mtext:tonic:dom\"><RootPart><DataDefinition></DataDefinition>"
            + "<Document><Section><Container><Image type=\"urn:dorrevia:mtext:tonic:charts\"><InlineImageData>"
            + "<Chart xmlns=\"urn:dorrevia:mtext:tonic:charts\" width=\"8cm\" height=\"4cm\" chartType=\"bar\" name=\"Sales\">"
            + "<DataSeries name=\"2025\"><StringDataRow name=\"Month\"><Labels><String>Jan</String><String>Feb</String></Labels>"
            + "<String>Jan</String><String>Feb</String></StringDataRow><NumberDataRow name=\"Sales\"><Labels><String>3</String>"
            + "<String>5</String></Labels><Double>3</Double><Double>5</Double></NumberDataRow></DataSeries></Chart>"
            + "</InlineImageData></Image></Container></Section></Document></RootPart><RootPartInstance partIndex=\"0\"></RootPartInstance></Root>";

    /**
     * Holds the value the context property had before setUp, or null if it had none, so tearDown
     * can restore it.
     */
    private static String previousContext;
    private static MTextFormatterFactoryTonic factory;
    private static FormatterConfiguration configuration;

    /**
     * The temporary directory is a parameter of the static setup, so the context file and the
     * configuration written into it serve every test of the class.
     */
    @BeforeAll
    static void setUp(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        // The context file has only a logging section, with the level OFF.
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // System.setProperty returns the earlier value, or null when the property was unset.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());

        // The font is looked up on the test classpath and passed on as a URL string in the
        // embed-url attribute; if the resource is missing, getResource returns null and setUp
        // fails here.
        String font = MTextFormatterTonicTest.class
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File file = new File(dir, "configuration.xml");
        // Both font triplets, Arial and SANS, point at the same embedded font, so text asking for
        // either name is set in it; the pdf destination refers to the font set by its name and
        // renders application/pdf.
        Files.writeString(file.toPath(), "<configuration>\n"
                + " <fonts><font-set name='pdf'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/>"
                + "<font-triplet name='SANS' style='normal' weight='normal'/></font></font-set></fonts>\n"
                + " <destinations><destination name='pdf'><font-set name='pdf'/><renderer mime-type='application/pdf'/></destination></destinations>\n"
                + "</configuration>\n");

        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        resourceProvider.setRootPath(dir.getAbsolutePath());
        // The provider resolves resources below the temporary directory, reading them as UTF-8;
        // the parser returns a general configuration, which is cast to the formatter's type.
        configuration = (FormatterConfiguration) new FormatterConfigurationParser(resourceProvider)
                .parse(new StreamSource(file), "test");
        factory = new MTextFormatterFactoryTonic(configuration, resourceProvider, new DummyUserInformationProvider());
    }

    @AfterAll
    static void tearDown() {
        // A null earlier value means the property was unset before setUp, so it is cleared rather
        // than set to null, which System.setProperty would reject.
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

        // format returns the number of pages it produced, checked here against the page count
        // PDFBox reads.
        int pages = formatter.format(new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), content, out);

        assertEquals(1, pages);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            assertEquals(1, pdf.getNumberOfPages());
            // The text stripper ends the page text with a line separator, hence the trim.
            assertEquals("Hello Tonic world.", new PDFTextStripper().getText(pdf).trim());
        }
    }

    @Test
    void formatsDataSetComputedByTheExpressionAsTheServiceCallsIt() throws Exception {
        MTextFormatterTonic formatter = factory.createFormatter(configuration.getDestination("pdf"), "application/pdf", null,
                Language.fromLanguage("en"));
        // Both names are set on the formatter before the job starts.
        formatter.setDocumentName("LETTER");
        formatter.setRealDocumentName(new DocumentName("\\DEMO\\DEMO\\LETTER"));
        Content content = new Content();
        content.setTonicContent(DATA_SET_DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The job writes to the output stream given here; format and endJob then work on that job.
        MTextFormatterTonic.JobState job = formatter.startJob(null, "LETTER",
                new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), out, null);
        int pages = formatter.format(content, job);
        // The mapped exceptions are read while the job is still open, before endJob.
        List<?> errors = job.getMapedExceptions();
        formatter.endJob(job);

        assertEquals(1, pages);
        // A job without errors may answer null or an empty list; the message shows the list when
        // the check fails.
        assertTrue(errors == null || errors.isEmpty(), String.valueOf(errors));
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            // The printed text is the computed greeting node: the script joins 'Dear ', the
            // customer value of the part instance and a comma.
            assertEquals("Dear Alice,", new PDFTextStripper().getText(pdf).trim());
        }
    }

    @Test
    void drawsChartOfTheDocument() throws Exception {
        MTextFormatterTonic formatter = factory.createFormatter(configuration.getDestination("pdf"), "application/pdf", null,
                Language.fromLanguage("en"));
        Content content = new Content();
        content.setTonicContent(CHART_DOCUMENT.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The page count is not checked here; the test looks only at the pixels of the page.
        formatter.format(new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\CHART")), content, out);

        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            // the 8 x 4 cm chart is about 113 x 57 pixels at 36 dpi, most of them painted (plot, bars, legend)
            BufferedImage page = new PDFRenderer(pdf).renderImage(0, 0.5f);
            // With the chart of about 113 x 57 pixels, roughly 6400 pixels lie under it, so the
            // threshold of 2000 asks for about a third of them painted.
            int painted = 0;
            for (int x = 0; x < page.getWidth(); x++) {
                for (int y = 0; y < page.getHeight(); y++) {
                    // The alpha byte is masked off, so only pixels whose RGB differs from pure
                    // white count.
                    painted += (page.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
                }
            }
            assertTrue(painted > 2000, "painted pixels: " + painted);
        }
    }
}
