/*
 * Checks that removeObsoleteTranslations leaves a translation document as it is when a line marked
 * TRANSLATE holds the escaped form of its label's default text.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;

import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class TranslationDirtyStateListenerTest {

    @Test
    void anUntranslatedLineWhoseDefaultNeedsEscapingIsLeftClean() {
        TranslationDirtyStateListener listener = new TranslationDirtyStateListener() {
            protected void dirtyStateChanged(IFile translationFile, boolean isDirty) {
            }

            protected Map<String, InternationalLabel> getTranslatedEntries() {
                return null;
            }
        };
        // The file holds C:\temp with its backslash doubled, so the label's default text matches
        // this line only once that text is escaped.
        String text = "%Label0001=TRANSLATE: C:\\\\temp\n";
        Document document = new Document(text);

        boolean changed = listener.removeObsoleteTranslations(document,
                Map.of("%Label0001", new InternationalLabel("%Label0001", "C:\\temp")), new HashSet<String>());

        // A false result and unchanged text together show that no line was rewritten or dropped.
        assertFalse(changed);
        assertEquals(text, document.get());
    }
}
