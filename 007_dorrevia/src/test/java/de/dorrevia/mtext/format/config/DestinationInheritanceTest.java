/*
 * parse writes a logging ini and a configuration with destination defaults and a chain of three
 * destinations, then parses it once into the shared configuration. The renderer helper returns the
 * renderers/renderer node of a destination's FOP configuration. The chain is print inherits
 * archive, archive inherits pdf, and pdf takes only the defaults. The tests check which values
 * reach the end of the chain.
 */
package de.dorrevia.mtext.format.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.config.Destination;

import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The destinations that the formatter is set up from: a destination inherits from the one it
 * names and from the destination defaults; the renderer settings of the same output format are
 * merged, the nearest one winning.
 */
class DestinationInheritanceTest {

    private static String previousContext;
    private static FormatterConfiguration configuration;

    @BeforeAll
    static void parse(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // setProperty returns the previous value, which clear restores afterwards.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        File file = new File(dir, "configuration.xml");
        // Defaults give PDF version 1.4, compress false and font set standard. pdf sets compress
        // true and author base. archive sets font set print and author archive. print switches to
        // PostScript.
        Files.writeString(file.toPath(), "<configuration>\n"
                + " <fonts><font-set name='standard'/><font-set name='print'/></fonts>\n"
                + " <destinations>\n"
                + "  <destination-defaults><font-set name='standard'/>"
                + "<renderer mime-type='application/pdf'><version>1.4</version><compress>false</compress></renderer>"
                + "</destination-defaults>\n"
                + "  <destination name='pdf'><renderer mime-type='application/pdf'><compress>true</compress>"
                + "<author>base</author></renderer></destination>\n"
                + "  <destination name='archive' inherit-from='pdf'><font-set name='print'/>"
                + "<renderer mime-type='application/pdf'><author>archive</author></renderer></destination>\n"
                + "  <destination name='print' inherit-from='archive'><renderer mime-type='application/postscript'/></destination>\n"
                + " </destinations>\n"
                + "</configuration>\n");
        configuration = (FormatterConfiguration) new FormatterConfigurationParser(null).parse(new StreamSource(file), "test");
    }

    @AfterAll
    static void clear() {
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    private static Configuration renderer(String destination) {
        Destination dest = configuration.getDestinations().get(destination);
        return dest.getFOPConfig().getChild("renderers").getChild("renderer");
    }

    @Test
    void rendererSettingsOfTheSameFormatMergeNearestFirst() throws Exception {
        Configuration archive = renderer("archive");
        // Traced: author comes from archive itself, compress true from pdf over the default false,
        // and version 1.4 from the defaults only.
        assertEquals("application/pdf", archive.getAttribute("mime"));
        assertEquals("archive", archive.getChild("author").getValue());
        assertEquals("true", archive.getChild("compress").getValue());
        assertEquals("1.4", archive.getChild("version").getValue());
        assertEquals("print", configuration.getDestinations().get("archive").getFontSet().getName());
        // pdf names no font set, so it takes standard from the defaults.
        assertEquals("standard", configuration.getDestinations().get("pdf").getFontSet().getName());
    }

    @Test
    void settingsOfAnotherFormatAreNotInherited() throws Exception {
        Configuration print = renderer("print");
        assertEquals("application/postscript", print.getAttribute("mime"));
        // With false, getChild returns null instead of an empty node, so a missing setting shows
        // as null. Neither the PDF author nor version reaches the PostScript renderer.
        assertNull(print.getChild("author", false));
        assertNull(print.getChild("version", false));
        // The font set is still inherited from archive, although its renderer settings are not.
        assertEquals("print", configuration.getDestinations().get("print").getFontSet().getName());
    }
}
