/*
 * Builds a one-line document whose eleven characters each use a different font size, formats it in
 * editor mode and writes it with PrintLstWriter. The test then checks that the output reaches the
 * last character followed by its paragraph end. The global context system property points at a
 * temporary kwcontext.ini with logging off; it is set before UI.getInstance runs and restored
 * afterwards so later tests see the old value.
 */
package de.dorrevia.mtext.editor.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintLstWriterTest {

    @Test
    void writesALineWithMoreThanTenFonts(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // setProperty returns the previous value or null, and the finally block uses that to
        // restore or clear the property.
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        try {
            UI ui = UI.getInstance();
            FontData font = ui.getFontManager().getFont(ui.getDefaultFont());
            Document document = new Document(new DummyUserInformationProvider(),
                    new DocumentName("\\DEMO\\DEMO\\LETTER"), font, ui.getGlobalSettings(), "UTF-8");
            document.insertInitialContent(false);
            // Eleven characters in eleven sizes, all on one line.
            String text = "abcdefghijk";
            for (int i = 0; i < text.length(); i++) {
                // Character i gets size 8 + i, so a gets 8 and k gets 18: eleven distinct sizes,
                // more than ten fonts on one line.
                document.insertString(i, text.substring(i, i + 1), font.getModifiedSize(8 + i), false);
            }
            DocumentView view = new DocumentView(document, new ViewFactory(new ViewFactoryColors(), false, Locale.GERMAN),
                    new Hyphenation(null));
            FormattedState state = new FormattedState(null);
            state.setEditorFormat(true);
            // The writer reads the view, so it is formatted first.
            view.reformat(state);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PrintLstWriter("UTF-8").write(view, out);

            // The bytes are decoded with the same UTF-8 the writer was given. The whole output is
            // passed as the failure message.
            String lst = out.toString(StandardCharsets.UTF_8);
            // The whole line is written up to its paragraph end.
            assertTrue(lst.contains("k<000>"), lst);
        } finally {
            // A null previous value needs clearProperty, because System.setProperty throws on a
            // null value.
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
