/*
 * Writes a formatter configuration into a temporary root, formats a two-page text with the classic
 * formatter for the pcl destination, then checks the job text and paints each page with the PCL
 * reader. The factory is disposed even when formatting fails. The painting stage fails if any page
 * asks for a printer font.
 */
package de.dorrevia.mtext.fop.render.pcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.pclbox.paint.PCLRandomAccessPagePainter;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.painters.G2DPCLBoxPainter;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic formatter writes a PCL print job through this part's PCL renderer (registered for
 * application/X-kw-pcl): the TrueType font of the destination's font set goes to the printer as a
 * soft font, and the job is read back with the PCL reader, page by page.
 */
class PCLOutputTest {

    @Test
    void formatsAPrintJob(@TempDir File dir) throws Exception {
        // The font is taken from the test classpath and passed by URL, so the configuration needs
        // no copy of it.
        String font = getClass()
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File configuration = new File(dir, "Configuration/mtext.conf.xml");
        configuration.getParentFile().mkdirs();
        // The font set pcl maps the triplet Arial, normal, normal to the embedded TrueType font,
        // and the destination pcl uses that set with the PCL renderer's MIME type.
        Files.writeString(configuration.toPath(), "<configuration>\n"
                + " <fonts><font-set name='pcl'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/></font></font-set></fonts>\n"
                + " <destinations><destination name='pcl'><font-set name='pcl'/>"
                + "<renderer mime-type='application/X-kw-pcl'/></destination></destinations>\n"
                + "</configuration>\n");
        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        // The resource provider is rooted at the temporary directory, which is where the
        // configuration file above was written.
        resourceProvider.setRootPath(dir.getAbsolutePath());
        MTextFormatterFactory factory = new MTextFormatterFactory(resourceProvider, null,
                new ResourceProviderFormatterConfigurationProvider(resourceProvider).getFormatterConfiguration());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MTextFormatter formatter = factory.newFormatter(new DummyUserInformationProvider(), "pcl");
            List errors = new ArrayList();
            // The source selects Arial, which resolves to the font of the set, and its page break
            // gives the two pages expected below.
            int pages = formatter.format(new SourceContent(new StringReader(".BASE Demo\n.FON Arial,12,ON,93,120,F0\n"
                    + ".PAR\nHello printer.\n.PAG BREAK\n.PAR\nSecond page.\n")),
                    new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), out,
                    formatter.getDestination().getRendererMimeType(), errors);
            assertEquals(List.of(), errors);
            assertEquals(2, pages);
        } finally {
            factory.dispose();
        }

        // ISO-8859-1 maps every byte to one char, so escape bytes and binary soft font data
        // survive the conversion for the text checks.
        String pcl = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(pcl.startsWith("\u001b%-12345X@PJL"), "a PJL job header");
        assertTrue(pcl.contains("@PJL ENTER LANGUAGE = PCL\n\u001bE"), "the PCL job starts with a printer reset");
        assertTrue(pcl.contains("Liberation Sans"), "the font is downloaded as a soft font");
        // No printer font is used: the text is printed with the soft font.
        PCLPaintContext context = new PCLPaintContext(72.0, List.of(symbolSet -> {
            // This lambda is the only font source given to the context, and any call to it throws
            // and fails the test.
            throw new IllegalStateException("A printer font is used.");
        }));
        try (PCLRandomAccessPagePainter reader = new PCLRandomAccessPagePainter(
                new ByteArrayInputStream(out.toByteArray()), context)) {
            assertEquals(2, reader.getPageCount());
            for (int page = 0; page < 2; page++) {
                BufferedImage image = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                // The page is painted on white so that any pixel left non-white counts as ink.
                g2d.fillRect(0, 0, 600, 850);
                reader.paintPage(page, new G2DPCLBoxPainter(g2d, new AffineTransform()));
                g2d.dispose();
                int inked = 0;
                for (int y = 0; y < 850; y++) {
                    for (int x = 0; x < 600; x++) {
                        // The mask drops the alpha byte that getRGB returns, so only the color
                        // decides: 0xFFFFFFFF counts as white, and 0xFF000000 counts as ink.
                        inked += (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
                    }
                }
                // More than 50 non-white pixels on the 600 by 850 image show that the page's text
                // was painted.
                assertTrue(inked > 50, "text on page " + (page + 1));
            }
        }
    }
}
