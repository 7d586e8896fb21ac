/*
 * Formats a one-line document with three runs in two sizes, the last of them bold, then visits its
 * view with StructureDescriptionViewVisitor. The test checks that the middle run's text, Sir, is
 * still in the resulting XML. For the test, the global context property points at a temporary
 * kwcontext.ini with logging off, and it is restored afterwards.
 */
package de.dorrevia.mtext.editor.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureDescriptionViewVisitorTest {

    @Test
    void keepsARunEndedByABoldLetterOfTheSameStyle(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        try {
            UI ui = UI.getInstance();
            FontData font = ui.getFontManager().getFont(ui.getDefaultFont());
            Document document = new Document(new DummyUserInformationProvider(),
                    new DocumentName("\\DEMO\\DEMO\\LETTER"), font, ui.getGlobalSettings(), "UTF-8");
            document.insertInitialContent(false);
            // "Dear " in the paragraph font, "Sir" larger, then "!" in the larger font, bold.
            FontData large = font.getModifiedSize(font.getPointSize() + 4);
            // Offsets follow on: "Dear " fills 0 to 4 including its trailing space, Sir fills 5 to
            // 7, and ! goes in at 8.
            document.insertString(0, "Dear ", font, false);
            document.insertString(5, "Sir", large, false);
            document.insertString(8, "!", large.getModifiedStyle(1, 0), false);
            DocumentView view = new DocumentView(document, new ViewFactory(new ViewFactoryColors(), false, Locale.GERMAN),
                    new Hyphenation(null));
            FormattedState state = new FormattedState(null);
            state.setEditorFormat(true);
            view.reformat(state);

            StructureDescriptionViewVisitor visitor = new StructureDescriptionViewVisitor(true);
            // The visitor walks the formatted view, and its serializer holds the collected
            // structure afterwards.
            view.visit(visitor);

            String xml = visitor.getXmlSerializer().documentToString();
            // Passing the XML as the message shows the whole output when Sir is missing.
            assertTrue(xml.contains("Sir"), xml);
        } finally {
            // clearProperty is needed for a null previous value, because System.setProperty
            // rejects null.
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
