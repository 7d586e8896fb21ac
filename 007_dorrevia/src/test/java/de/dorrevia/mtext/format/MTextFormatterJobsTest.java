/*
 * setUp writes a logging ini, named by a system property, and a four-destination configuration
 * into a temporary folder. It then builds one factory that every test shares. Each test formats
 * markup for a named destination and reads the output back: PDF with PDFBox, AFP with the AFP DOM
 * and PTOCA parser. setUp must run before any test; tearDown disposes the factory and restores the
 * property.
 */
package de.dorrevia.mtext.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ptoca.AbstractPTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The classic formatter: a factory built from the destination configuration in the resource
 * provider (a folder here) formats a small document for a PDF and an AFP destination; the pages and
 * text are read back from the output.
 */
class MTextFormatterJobsTest {

    /**
     * Two paragraphs split by a page break, so a correct run gives exactly two pages.
     */
    private static final String DOCUMENT = ".BASE Demo\n"
            + ".FON Arial,12,ON,93,120,F0\n"
            + ".PAR\n"
            + "Hello formatter world.\n"
            + ".PAG BREAK\n"
            + ".PAR\n"
            + "Second page.\n";

    /**
     * The property's value before setUp, or null if it was unset, so tearDown can restore it.
     */
    private static String previousContext;
    private static FileClassResourceProvider resourceProvider;
    private static MTextFormatterFactory factory;

    @BeforeAll
    static void setUp(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // setProperty returns the old value, which is kept for tearDown.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());

        // If the font is not on the test classpath, getResource returns null and setUp fails with
        // a NullPointerException.
        String font = MTextFormatterJobsTest.class
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        // The configuration document that the formatter reads from its resource provider. PDF
        // embeds a TrueType font; AFP refers to an outline font (code page and character set)
        // whose metrics come from the base 14 Helvetica.
        File configuration = new File(dir, "Configuration/mtext.conf.xml");
        // Files.writeString does not create parent folders, so the Configuration folder must exist
        // first.
        configuration.getParentFile().mkdirs();
        // The bold face URL is the regular one with "Regular" replaced by "Bold". The copy
        // destination is the pdf setup plus CountingPostProcessor.
        Files.writeString(configuration.toPath(), "<configuration>\n"
                + " <fonts>\n"
                + "  <font-set name='pdf'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/></font></font-set>\n"
                + "  <font-set name='alias'><font-name-alias from-name='Arial' to-name='Liberation Sans'/>"
                + "<font embed-url='" + font + "'><font-triplet name='Liberation Sans' style='normal' weight='normal'/></font>"
                + "<font embed-url='" + font.replace("Regular", "Bold") + "'>"
                + "<font-triplet name='Liberation Sans' style='normal' weight='bold'/></font></font-set>\n"
                + "  <font-set name='afp'><font><afp-font type='outline' codepage='T1V10500' encoding='Cp500'"
                + " characterset='CZH200  ' base14-font='Helvetica'/>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/></font></font-set>\n"
                + " </fonts>\n"
                + " <destinations>\n"
                + "  <destination name='pdf'><font-set name='pdf'/><renderer mime-type='application/pdf'/></destination>\n"
                + "  <destination name='alias'><font-set name='alias'/><renderer mime-type='application/pdf'/></destination>\n"
                + "  <destination name='afp'><font-set name='afp'/><renderer mime-type='application/x-afp'/></destination>\n"
                + "  <destination name='copy'><font-set name='pdf'/><renderer mime-type='application/pdf'/>"
                + "<post-processor class='" + CountingPostProcessor.class.getName() + "'/></destination>\n"
                + " </destinations>\n"
                + "</configuration>\n");

        // The temporary folder becomes the provider root, so the configuration is read from
        // Configuration/mtext.conf.xml under it.
        resourceProvider = new FileClassResourceProvider("UTF-8");
        resourceProvider.setRootPath(dir.getAbsolutePath());
        FormatterConfiguration formatterConfiguration = new ResourceProviderFormatterConfigurationProvider(
                resourceProvider).getFormatterConfiguration();
        // The configuration is read once here; each later newFormatter call builds from this
        // factory.
        factory = new MTextFormatterFactory(resourceProvider, null, formatterConfiguration);
    }

    @AfterAll
    static void tearDown() {
        factory.dispose();
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    private static byte[] format(String destination) throws Exception {
        List errors = new ArrayList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format call must return 2, matching the two pages of DOCUMENT, and report no errors.
        assertEquals(2, format(destination, DOCUMENT, out, errors));
        // List.of() equals any empty list, because List equality compares elements.
        assertEquals(List.of(), errors);
        return out.toByteArray();
    }

    private static int format(String destination, String document, ByteArrayOutputStream out, List errors)
            throws Exception {
        // A new formatter is made on each call. The output MIME type comes from the destination,
        // so "pdf" writes PDF and "afp" writes AFP.
        MTextFormatter formatter = factory.newFormatter(new DummyUserInformationProvider(), destination);
        return formatter.format(new SourceContent(new StringReader(document)),
                new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), out,
                formatter.getDestination().getRendererMimeType(), errors);
    }

    @Test
    void formatsToPdf() throws Exception {
        try (PDDocument pdf = PDDocument.load(format("pdf"))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Limiting the stripper to one page at a time checks which text lands on which page.
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            assertEquals("Hello formatter world.", stripper.getText(pdf).trim());
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertEquals("Second page.", stripper.getText(pdf).trim());
        }
    }

    @Test
    void documentErrorsAreCollectedAndTheRestIsFormatted() throws Exception {
        List errors = new ArrayList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No .BASE line, and a page size out of range.
        format("pdf", DOCUMENT.replace(".BASE Demo\n", "").replace(".PAG BREAK", ".PAG 500"), out, errors);
        // The message supplier builds the error text only if the assertion fails.
        assertEquals(2, errors.size(), errors::toString);
        assertTrue(errors.stream().anyMatch(e -> e.toString().contains(".PAG 500")), errors::toString);
        assertTrue(errors.stream().anyMatch(e -> e.toString().contains("No base project")), errors::toString);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Hello formatter world."));
        }
    }

    @Test
    void underlinesBelowTheBaselineAndTakesTheBoldFaceOfAnAliasedFont() throws Exception {
        // Arial stands for Liberation Sans, whose regular and bold faces the font set holds.
        String document = ".BASE Demo\n.FON Arial,24,ON,93,120,F0\n.PAR\n<U>nun\n.PAR\n<F>bold<N>\n";
        List errors = new ArrayList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format("alias", document, out, errors);
        assertEquals(List.of(), errors);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            List<String> fonts = new ArrayList<>();
            PDResources resources = pdf.getPage(0).getResources();
            for (COSName name : resources.getFontNames()) {
                fonts.add(resources.getFont(name).getName());
            }
            // endsWith allows for the subset tag that is put before the name of an embedded subset
            // font.
            assertTrue(fonts.stream().anyMatch(f -> f.endsWith("LiberationSans-Bold")), fonts::toString);

            List<TextPosition> letters = new ArrayList<>();
            // Collects the position of every letter on the page; letters 0 to 2 are "nun".
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    letters.addAll(positions);
                }
            }.getText(pdf);
            // renderImage scale 1 is 72 dpi, so 4 gives 288 dpi.
            float scale = 4;
            // The scan spans "nun" in pixels, inset by 2 px on each side; a first letter at x =
            // 70.5 pt gives left = 282 + 2 = 284.
            int left = (int) (letters.get(0).getXDirAdj() * scale) + 2;
            int right = (int) ((letters.get(2).getXDirAdj() + letters.get(2).getWidthDirAdj()) * scale) - 2;
            BufferedImage page = new PDFRenderer(pdf).renderImage(0, scale);
            // The underline is the first row that is dark across the whole word "nun".
            int underline = -1;
            // Rows are scanned top down and the loop stops at the first row that is dark across
            // the span; a row that is not dark resets underline to -1.
            for (int y = 0; y < page.getHeight() && underline < 0; y++) {
                boolean dark = true;
                for (int x = left; x < right && dark; x++) {
                    // The low byte is the blue channel; below 128 counts as dark on the rendered
                    // page.
                    dark = (page.getRGB(x, y) & 0xff) < 128;
                }
                underline = dark ? y : -1;
            }
            // YDirAdj is measured from the top, so an underline below the baseline has a larger y.
            assertTrue(underline > letters.get(0).getYDirAdj() * scale,
                    "underline at " + underline + ", baseline at " + letters.get(0).getYDirAdj() * scale);
        }
    }

    @Test
    void anIndexVariableOfSevenDigitsUsesItsLastSix() throws Exception {
        // *N holds seven digits. *X(*N) and *X(234567) printing the same value shows that only the
        // last six digits, 234567, form the index.
        String document = ".BASE Demo\n.FON Arial,12,ON,93,120,F0\n.SET *N,1234567\n.SET *X(*N),Seven\n.PAR\n"
                + "Value *X(*N) and *X(234567).\n";
        List errors = new ArrayList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format("pdf", document, out, errors);
        assertEquals(List.of(), errors);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            assertEquals("Value Seven and Seven.", new PDFTextStripper().getText(pdf).trim());
        }
    }

    /** Counts the postProcess calls of all its instances. */
    public static class CountingPostProcessor implements PostProcessor {
        /**
         * Static, so it counts across all instances the formatter creates; the test resets it
         * before use.
         */
        static int sCalls;

        @Override
        public void setContext(ExtensionContext context) {
        }

        @Override
        public void configure(Element configuration) {
        }

        @Override
        public OutputStream prepareOutputStream() {
            // Output for the copy destination goes to a new buffer and is not read.
            return new ByteArrayOutputStream();
        }

        @Override
        public void postProcess() {
            sCalls++;
        }
    }

    @Test
    void eachFormatCallRunsTheAdditionalPostProcessorOnce() throws Exception {
        MTextFormatter formatter = factory.newFormatter(new DummyUserInformationProvider(), "pdf");
        // The extra destination "copy" is the one configured with CountingPostProcessor.
        formatter.setAdditionalDestinationsNames(new String[] { "copy" });
        // Reset because the counter is static and could hold calls from earlier runs.
        CountingPostProcessor.sCalls = 0;
        for (int i = 0; i < 2; i++) {
            List errors = new ArrayList();
            formatter.format(new SourceContent(new StringReader(DOCUMENT)),
                    new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), new ByteArrayOutputStream(),
                    formatter.getDestination().getRendererMimeType(), errors);
            assertEquals(List.of(), errors);
        }
        // Two format calls on one formatter must give exactly two calls, one per call and none
        // left over from the first.
        assertEquals(2, CountingPostProcessor.sCalls);
    }

    @Test
    void drawsBarcodes() throws Exception {
        // A Code 128 barcode of 50 x 15 mm, 10 mm from the left and 30 mm from the top.
        String document = ".BASE Demo\n.PAR\n.OCL BAR BEGIN\n.OCL BAR CODE=CODE128\n.OCL BAR INPUT=HELLO123\n"
                + ".OCL BAR POSITION=3000,1000\n.OCL BAR WIDTH=5000\n.OCL BAR HEIGHT=1500\n.OCL BAR END\n";
        List errors = new ArrayList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format("pdf", document, out, errors);
        assertEquals(List.of(), errors);
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            // At the default 72 dpi one pixel is one point. The barcode spans x from 10 mm (28.3
            // px) to 60 mm (170 px) and y from 30 mm (85 px) to 45 mm (127.6 px), so the sampled
            // box lies inside it.
            BufferedImage page = new PDFRenderer(pdf).renderImage(0);
            int dark = 0;
            int all = 0;
            for (int y = 86; y < 126; y++) {
                for (int x = 30; x < 168; x++, all++) {
                    dark += (page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
                }
            }
            // Bars and gaps: neither blank nor one block.
            assertTrue(dark > all / 5 && dark < all * 4 / 5, dark + " of " + all + " dark");
        }
    }

    @Test
    void formatsToAfp() throws Exception {
        AFPObjectNode root = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(format("afp")));
        // Each node with this identifier is counted as one page, and DOCUMENT must give two.
        List<AFPNode> pages = AFPBoxDOMSearch.findDeepAll(root, 0xD3A8AF);
        assertEquals(2, pages.size());
        List<String> texts = new ArrayList<>();
        for (AFPNode page : pages) {
            // The text of each page: the transparent data of its presentation text, in the code
            // page's encoding.
            StringBuilder text = new StringBuilder();
            for (AFPNode data : AFPBoxDOMSearch.findDeepAll((AFPObjectNode) page, 0xD3EE9B)) {
                // The data of the first structured field is handed to the PTOCA parser, which
                // reports character bytes through transparentData.
                byte[] ptoca = ((AFPLeafNode) data).getStructuredFields().get(0).getData();
                new PTOCAParser(new ByteArrayInputStream(ptoca), new AbstractPTOCAHandler() {
                    @Override
                    public void transparentData(byte[] chars) {
                        // Cp500 is the encoding the afp font set names for the code page.
                        text.append(new String(chars, Charset.forName("Cp500")));
                    }
                }).parseAvailable();
            }
            texts.add(text.toString());
        }
        assertEquals(List.of("Hello formatter world.", "Second page."), texts);
    }
}
