/*
 * Runs HtmlConverter and RtfConverter through their main methods on small files written to a
 * temporary folder and checks lines of the document text they write. A global-context ini that
 * turns logging off is named by a system property for the whole class, and the property's earlier
 * value is restored afterwards. Each test checks selected lines rather than the whole output, and
 * passes the line list as the failure message.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line converters (HtmlConverter, RtfConverter) turn their input into a raw M/TEXT
 * document, run as their main methods are.
 */
class ConverterJobsTest {

    /**
     * A fresh folder for each test, so inputs and outputs of one test never meet another's.
     */
    @TempDir
    File dir;

    /**
     * Whatever value the property had before the class ran, or null if it had none.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // setProperty returns the previous value, which clear() restores.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        // Clearing rather than setting null is needed, since System.setProperty rejects a null
        // value.
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void htmlFormBecomesADocumentWithMappedPresetFields() throws Exception {
        // The guillemets around Name mark a field in the HTML text; the table has one row with two
        // cells.
        File html = write("form.html", "<html><body><h1>Offer</h1>"
                + "<p>Dear \u00abName\u00bb, thanks.</p>"
                + "<table><tr><td>A</td><td>B</td></tr></table></body></html>");
        // Values give the field's preset value; the mapping gives the field name it has in the
        // document.
        File values = write("values.properties", "Name=Anna\n");
        File mapping = write("mapping.properties", "Name=CUSTOMER\n");
        File out = new File(dir, "form.mtx");

        HtmlConverter.main(new String[] { html.getPath(), out.getPath(), "-e", "UTF-8", "-b", "Sales",
                "-v", values.getPath(), "-m", mapping.getPath(), "-q" });

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // -b gives the base named on the first line.
        assertEquals(".BASE Sales", lines.get(0));
        // Name is renamed to CUSTOMER through the mapping and preset to Anna from the values file.
        assertTrue(lines.contains(".SET *CUSTOMER,Anna"), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("Offer")), lines::toString);
        // The field in the body text is written with the mapped name too.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("Dear *CUSTOMER, thanks.")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(".TABLE c=2")), lines::toString);
        // One table with two columns, so exactly two cell lines.
        assertEquals(2, lines.stream().filter(l -> l.startsWith(".CELL w=")).count(), lines::toString);
    }

    @Test
    void htmlTextBeforeAClosingGuillemetOutsideAFieldIsKept() throws Exception {
        // A closing guillemet with no opening one before it.
        File html = write("quote.html", "<html><body><p>Price 20\u00bb net.</p></body></html>");
        File out = new File(dir, "quote.mtx");

        HtmlConverter.main(new String[] { html.getPath(), out.getPath(), "-e", "UTF-8", "-q" });

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // The guillemet and the text around it stay as they are.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("Price 20\u00bb net.")), lines::toString);
    }

    @Test
    void rtfBecomesADocumentKeepingFontsAndColours() throws Exception {
        // \fs24 is in RTF half-points, so 12 pt; color table entry 1 is red, picked by \cf1.
        File rtf = write("letter.rtf", "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}"
                + "{\\colortbl;\\red255\\green0\\blue0;}"
                + "\\f0\\fs24 Hello {\\b bold} {\\cf1 red} world.\\par Second line.\\par}");
        File out = new File(dir, "letter.mtx");

        RtfConverter.main(new String[] { rtf.getPath(), out.getPath(), "-e", "UTF-8", "-q" });

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // With no -b option, the base on the first line is Demo.
        assertEquals(".BASE Demo", lines.get(0));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(".FON 'Times New Roman',12,")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.contains("color=RGB(255,0,0)")), lines::toString);
        // The bold run is wrapped in <F> and <N>, the red run in a named style.
        assertTrue(lines.stream().anyMatch(l -> l.matches("Hello <F>bold<N> <style \\w+>red<style> world\\.")),
                lines::toString);
        // \par ends the first paragraph, so the second one stands on a line of its own.
        assertTrue(lines.contains("Second line."), lines::toString);
        // Text without a background in the RTF gets none in the document.
        assertFalse(lines.stream().anyMatch(l -> l.contains("textbgcolor")), lines::toString);
    }

    private File write(String name, String text) throws Exception {
        // Written as UTF-8, matching the -e UTF-8 passed to each converter.
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }
}
