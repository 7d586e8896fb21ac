/*
 * Tests the ISIS IMP import by reading an IMP text with IMPReader into a Document, writing that
 * Document back as mtext source with the UI's raw writer, and checking lines of the resulting
 * text. Every test goes through importText. The class setup points the global context property at
 * a temporary ini that turns logging off, so the property is already set when a test first calls
 * UI.getInstance(). The teardown afterwards restores the earlier value.
 */
package de.dorrevia.mtext.convert.isis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ISIS import turns an IMP text block into mtext source, read and written as the import
 * wizard's operation does: a paragraph attribute command after NEWPARAGRAPH starts the new paragraph.
 */
class IMPReaderTest {

    /**
     * Holds the property's value from before the class ran, or null when it was unset; clear uses
     * this to choose between removing the property and restoring it.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        // The ini lives in a JUnit temporary directory that exists only for this class, so it
        // needs to hold no more than the logging section.
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // System.setProperty returns the value it replaces, which is kept here for clear.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        // System.setProperty rejects a null value with a NullPointerException, so an unset
        // property has to be removed instead.
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void paragraphsAndAlignment() throws Exception {
        // Three quoted texts separated by two NEWPARAGRAPH commands. The last paragraph begins
        // with an ALIGN RIGHT attribute command, so it should get a style of its own.
        String imp = "'Dear customer,'\nNEWPARAGRAPH\n'Your contract has been renewed.'\nNEWPARAGRAPH\nALIGN RIGHT 'Kind regards'\n";
        List<String> lines = importText(imp).lines().toList();

        // The opening paragraph plus one paragraph after each of the two NEWPARAGRAPH commands
        // give the three .PAR lines.
        assertEquals(3, lines.stream().filter(l -> l.startsWith(".PAR")).count(), lines::toString);
        int regards = lines.indexOf("Kind regards");
        // The check regards > 0 keeps get(regards - 1) in range when the text is missing (indexOf
        // gives -1) or stands on the first line.
        assertTrue(regards > 0 && lines.get(regards - 1).startsWith(".PAR style=AutomaticStyle0"), lines::toString);
        // The automatic style that the last paragraph refers to must be defined with right
        // alignment.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(".STYLE 'AutomaticStyle0'") && l.contains("align=Right")), lines::toString);
        assertTrue(lines.contains("Your contract has been renewed."), lines::toString);
    }

    @Test
    void textAfterLookAheadIsKept() throws Exception {
        // Here each command follows the text on its line, so the reader meets it only after the
        // text; the test checks only that the second text survives.
        String text = importText("'Dear customer,' NEWPARAGRAPH\n'Best wishes' ALIGN RIGHT\n");

        assertTrue(text.contains("Best wishes"), text);
    }

    @Test
    void fontAtLineEndTakesDefaultFont() throws Exception {
        // FONT has no argument before the line ends; only the arrival of the next line's text is
        // checked.
        String text = importText("'Hello' FONT\n'World'\n");

        assertTrue(text.contains("World"), text);
    }

    @Test
    void tabulatorsWithoutClosedParametersEnds() {
        // The parameter list of TABULATORS is never closed. The preemptive 20-second limit turns a
        // reader that never finishes into a test failure instead of a hanging build.
        String text = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> importText("TABULATORS(20 MM\n'Total'\n"));

        assertTrue(text.contains("Total"), text);
    }

    /**
     * Builds the reader with the UI's default font, global settings and font name aliases, and
     * with UTF-8 for both encodings. It then serializes the resulting Document with a UTF-8 writer
     * configuration that uses "\n" line ends, so lines() splits it cleanly.
     */
    private static String importText(String imp) throws Exception {
        UI ui = UI.getInstance();
        IMPReader reader = new IMPReader(new DummyUserInformationProvider(), ui.getFontManager().getFont(ui.getDefaultFont()),
            ui.getGlobalSettings(), ui.getFontNameAliases(), "UTF-8", "UTF-8");
        FolderName project = FolderName.fromProjectName("demo", true);
        Document document = reader.read(project, new DocumentName(project, "notice.imp"), "notice_",
            new ByteArrayInputStream(imp.getBytes(StandardCharsets.UTF_8)));
        ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
        Writer out = CharsetHelper.newOutputStreamWriter(data, "UTF-8");
        ui.createRawWriter(new MTextDocumentWriter6Configuration("UTF-8", ui.getGlobalSettings(), "\n")).saveDocument(document, out);
        // Flushing pushes any characters still buffered in the writer into data before its bytes
        // are read.
        out.flush();
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
