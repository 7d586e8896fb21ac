package de.dorrevia.mtext.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A formatter whose main destination has an additional destination: the additional destination's
 * post processor runs once for every format call.
 */
class MTextFormatterAdditionalDestinationTest {

    private static final String DOCUMENT = ".BASE Demo\n.FON Arial,12,ON,93,120,F0\n.PAR\nHello formatter world.\n";

    /** Counts the postProcess calls of all its instances. */
    public static class CountingPostProcessor implements PostProcessor {
        static int sCalls;

        @Override
        public void setContext(ExtensionContext context) {
        }

        @Override
        public void configure(Element configuration) {
        }

        @Override
        public OutputStream prepareOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public void postProcess() {
            sCalls++;
        }
    }

    @Test
    void eachFormatCallRunsTheAdditionalPostProcessorOnce(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        String font = getClass()
                .getResource("/de/dorrevia/mtext/pclbox/paint/fonts/printer/liberation_sans/LiberationSans-Regular.ttf")
                .toExternalForm();
        File configuration = new File(dir, "Configuration/mtext.conf.xml");
        configuration.getParentFile().mkdirs();
        Files.writeString(configuration.toPath(), "<configuration>\n"
                + " <fonts>\n"
                + "  <font-set name='pdf'><font embed-url='" + font + "'>"
                + "<font-triplet name='Arial' style='normal' weight='normal'/></font></font-set>\n"
                + " </fonts>\n"
                + " <destinations>\n"
                + "  <destination name='pdf'><font-set name='pdf'/><renderer mime-type='application/pdf'/></destination>\n"
                + "  <destination name='copy'><font-set name='pdf'/><renderer mime-type='application/pdf'/>"
                + "<post-processor class='" + CountingPostProcessor.class.getName() + "'/></destination>\n"
                + " </destinations>\n"
                + "</configuration>\n");
        FileClassResourceProvider resourceProvider = new FileClassResourceProvider("UTF-8");
        resourceProvider.setRootPath(dir.getAbsolutePath());
        FormatterConfiguration formatterConfiguration = new ResourceProviderFormatterConfigurationProvider(
                resourceProvider).getFormatterConfiguration();
        MTextFormatterFactory factory = new MTextFormatterFactory(resourceProvider, null, formatterConfiguration);
        try {
            MTextFormatter formatter = factory.newFormatter(new DummyUserInformationProvider(), "pdf");
            formatter.setAdditionalDestinationsNames(new String[] { "copy" });
            CountingPostProcessor.sCalls = 0;
            for (int i = 0; i < 2; i++) {
                List errors = new ArrayList();
                formatter.format(new SourceContent(new StringReader(DOCUMENT)),
                        new DocumentMetadata(new DocumentName("\\DEMO\\DEMO\\LETTER")), new ByteArrayOutputStream(),
                        formatter.getDestination().getRendererMimeType(), errors);
                assertEquals(List.of(), errors);
            }
            assertEquals(2, CountingPostProcessor.sCalls);
        } finally {
            factory.dispose();
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
