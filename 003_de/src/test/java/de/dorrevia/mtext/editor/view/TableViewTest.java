/*
 * Formats a document holding a table and records the table view's height. The test then registers
 * a page-break listener whose afterPageBreak answers with a result built from five nulls, calls
 * the table's afterPageBreak, and expects the height to be unchanged. findTable locates the table
 * view by a depth-first search over the view tree. The global context property is redirected to a
 * temporary kwcontext.ini for the test and restored at the end.
 */
package de.dorrevia.mtext.editor.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableViewTest {

    /**
     * Checks a view before its children and visits children in index order. It returns the first
     * TableView found, or null if the subtree holds none.
     */
    private static TableView findTable(View view) {
        if (view instanceof TableView)
            return (TableView) view;
        for (int i = 0; i < view.getChildCount(); i++) {
            TableView found = findTable(view.getChild(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void pageBreakResultWithoutTableHeaderKeepsTheRowsHeight(@TempDir File dir) throws Exception {
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        String previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
        try {
            UI ui = UI.getInstance();
            FontData font = ui.getFontManager().getFont(ui.getDefaultFont());
            Document document = new Document(new DummyUserInformationProvider(),
                    new DocumentName("\\DEMO\\DEMO\\LETTER"), font, ui.getGlobalSettings(), "UTF-8");
            document.insertInitialContent(false);
            // The widths array has two entries, 2000 each, matching the 2 passed just before it.
            document.insertTable(0, font, 0, 3, 2, new int[] { 2000, 2000 }, false);
            DocumentView view = new DocumentView(document, new ViewFactory(new ViewFactoryColors(), false, Locale.GERMAN),
                    new Hyphenation(null));
            FormattedState state = new FormattedState(null);
            state.setEditorFormat(true);
            view.reformat(state);
            // findTable returns null if formatting produced no table view, and getHeight then
            // throws NullPointerException.
            TableView table = findTable(view);
            int height = table.getHeight();
            // The height must exceed the space after the table. That way, an afterPageBreak that
            // shrank the table to that space would show up as a changed height.
            assertTrue(height > table.getSpaceAfter());
            // A listener that answers with a result holding only a page header slot.
            view.addPageBreakListener(new PageBreakListener() {
                public PageBreakResult beforePageBreak(int page, int relLeft, int relTop, boolean manualPageBreak,
                        boolean nextPageEmptyBackPage, boolean firstOnPage, HeaderType... headerType) {
                    // beforePageBreak returns null, so only afterPageBreak supplies a result.
                    return null;
                }

                public PageBreakResult afterPageBreak(int page, int relLeft, int relTop, boolean manualPageBreak,
                        Point sizeOverride, HeaderType... headerType) {
                    return new PageBreakResult(null, null, null, null, null);
                }

                public void notifyLandscapeProperyChanged() {
                }
            });

            // Called directly, with the same state used for reformat, rather than through a real
            // page break.
            table.afterPageBreak(state);

            assertEquals(height, table.getHeight());
        } finally {
            if (previousContext == null) {
                System.clearProperty("dorrevia.env.globalcontext");
            } else {
                System.setProperty("dorrevia.env.globalcontext", previousContext);
            }
        }
    }
}
