/*
 * Formats a short document in a font that no configured font set holds and renders the
 * intermediate output through the preview document handler. The test checks both that pixels are
 * painted and that each text run ends where the next one starts. A temporary root directory holds
 * a configuration whose only font set embeds Liberation Sans and whose preview destination writes
 * the intermediate format. Formatting writes into a byte buffer, and a renderer from
 * MTextIFRendererFactory replays that buffer into a CommonDocumentHandler wrapping the
 * PreviewDocumentHandler. Page 0 is then read twice: as an image, to count non-transparent pixels,
 * and through a character iterator, to rebuild each run's width from the painted font's metrics.
 */
package de.dorrevia.mtext.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRenderer;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontTriplet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic preview (119's Preview launch): a document formatted for the preview
 * destination in a font that the destination's font set lacks is painted in the font that the
 * formatter put in its place, as the editor's preview window paints its pages.
 */
class PreviewPaintsReplacedFontTest {

    @Test
    void paintsTheTextOfAFontThatTheFontSetReplaces(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // The previous value is kept so the finally block can restore or clear it.
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        // The font file comes from the test classpath. If it is missing, getResource returns null
        // and toExternalForm throws.
        String font = getClass()
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        // The configuration goes under Configuration beneath the directory later set as the
        // resource provider's root path.
        File configuration = new File(dir, "Configuration/mtext.conf.xml");
        configuration.getParentFile().mkdirs();
        // The single font set, standard, embeds the Liberation Sans file under the triplet
        // Liberation Sans, normal, normal. The preview destination uses that set together with the
        // intermediate-format renderer.
        Files.writeString(configuration.toPath(), "<configuration><fonts><font-set name='standard'>"
                + "<font embed-url='" + font + "'><font-triplet name='Liberation Sans' style='normal' weight='normal'/></font>"
                + "</font-set></fonts><destinations><destination name='preview'><font-set name='standard'/>"
                + "<renderer mime-type='application/X-mtext-intermediate-format'/></destination></destinations></configuration>");
        try {
            FileClassResourceProvider resources = new FileClassResourceProvider("UTF-8");
            resources.setRootPath(dir.getAbsolutePath());
            FormatterConfiguration formatterConfiguration = new ResourceProviderFormatterConfigurationProvider(
                    resources).getFormatterConfiguration();
            MTextFormatterFactory factory = new MTextFormatterFactory(resources, null, formatterConfiguration);
            // COURIER is in no font set here.
            ByteArrayOutputStream intermediate = new ByteArrayOutputStream();
            // Raw list that collects the formatter's errors; its content is not checked.
            List errors = new ArrayList();
            MTextFormatter formatter = factory.newFormatter(new DummyUserInformationProvider(), "preview");
            // The source sets COURIER at 24 and opens a paragraph. <F> and <N> split its text into
            // the three runs "Hello ", "bold" and " preview.", and the later check on three
            // painter calls expects that split.
            formatter.format(new SourceContent(new StringReader(".BASE Demo\n.FON COURIER,24\n.PAR\nHello <F>bold<N> preview.\n")),
                    new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), intermediate,
                    formatter.getDestination().getRendererMimeType(), errors);
            // The factory is disposed once formatting is done; the configuration and resources
            // stay in use for rendering.
            factory.dispose();

            // As the editor's UI hands the intermediate format to its preview.
            MTextIFRendererFactory rendererFactory = new MTextIFRendererFactory(formatterConfiguration, null);
            rendererFactory.setResourceProvider(resources);
            // The handler gets the preview destination's FOP configuration, the same destination
            // the formatter used.
            PreviewDocumentHandler preview = new PreviewDocumentHandler(null,
                    formatterConfiguration.getDestination("preview").getFOPConfig(), TextAntialiasingMethod.on);
            CommonDocumentHandler common = new CommonDocumentHandler(preview);
            // Both producer flags are set before the renderer sets up this handler and renders
            // into it.
            common.setTargetFormatProducer(true);
            common.setPreviewProducer(true);
            MTextIFRenderer renderer = rendererFactory.newRenderer("preview");
            renderer.setupHandler(common);
            // Rendering replays the buffered intermediate bytes into the common handler, which
            // wraps the preview handler; exactly one page is expected.
            renderer.render(new ByteArrayInputStream(intermediate.toByteArray()), common);
            assertEquals(1, preview.getNumberOfPages());

            BufferedImage page = preview.getPageImage(0, 1, 1);
            int drawn = 0;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    // Bits 24 to 31 of the value getRGB returns are alpha, so any non-zero value
                    // counts as a painted pixel. More than 100 such pixels means text was drawn,
                    // not just a blank page.
                    drawn += (page.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
                }
            }
            assertTrue(drawn > 100, drawn + " pixels drawn");

            // Each run is painted with the painter's widths from where the layout put it: it must
            // end where the layout put the next run, or the runs overlap.
            PreviewDocumentHandler.PagePainterCallList.PageCharIterator chars = preview.getPages().get(0)
                    .getPainterCallList().new PageCharIterator(true);
            List<Object> calls = new ArrayList<>();
            List<Integer> ends = new ArrayList<>();
            List<Integer> starts = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            // The bound is inclusive, so the iterator takes one character for every offset up to
            // and including the end offset.
            for (int offset = 0; offset <= preview.getEndOffset(0); offset++) {
                char c = chars.next();
                // Painter calls are compared by identity. A new call starts a run whose start x is
                // the current text location and whose end begins at that start.
                if (calls.isEmpty() || calls.get(calls.size() - 1) != chars.getCurrentCall()) {
                    calls.add(chars.getCurrentCall());
                    starts.add(chars.getCurrentTextLocation().getX());
                    ends.add(starts.get(starts.size() - 1));
                }
                FontInformation info = chars.getCurrentFontInfo();
                // The triplet rebuilds the style and weight the font info reports: italic or
                // normal, and 700 for bold or 400 otherwise.
                FontTriplet triplet = new FontTriplet(info.getFontName(), info.isItalic() ? "italic" : "normal",
                        info.isBold() ? 700 : 400);
                // The key names the font the preview actually paints with. For COURIER, which no
                // font set holds, that is whatever the font info falls back to.
                String key = preview.getFontInfo().getInternalFontKeyOrDefault(triplet);
                // FOP's Font takes its size in thousandths of a point, so 24 points becomes 24000.
                // getCharWidth then gives the painted width of each character.
                Font painted = new Font(key, triplet, preview.getFontInfo().getMetricsFor(key),
                        (int) (info.getPointSize() * 1000));
                // Each character's painted width is added to the end of the run it belongs to.
                ends.set(ends.size() - 1, ends.get(ends.size() - 1) + painted.getCharWidth(c));
                text.append(c);
            }
            // The three runs join back into the plain text, with none of the markup.
            assertEquals("Hello bold preview.", text.toString());
            assertEquals(3, calls.size());
            for (int run = 1; run < calls.size(); run++) {
                // Each run's computed end must lie within 100 of the next run's start. A larger
                // gap or overlap means the painted widths differ from the widths the layout used.
                assertEquals(starts.get(run), ends.get(run - 1), 100, "end of run " + (run - 1));
            }
        } finally {
            // clearProperty handles a null previous value, because System.setProperty rejects
            // null.
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
