/*
 * Checks that setting either the hint or the text of a ModelPreviewSyntax to null empties only
 * that part and leaves the other as it was.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.util.source.SourceCode;

/**
 * The preview block of a model: clearing its hints or its text leaves the other part.
 */
class ModelPreviewSyntaxTest {

    @Test
    void clearingOnePartKeepsTheOther() {
        ModelPreviewSyntax preview = new ModelPreviewSyntax(null, new SourceCode());
        preview.setPreviewText(new String[] { "Dear customer" });
        preview.setPreviewHint(new String[] { "Greeting" });

        // A null hint reads back as an empty array, not as null.
        preview.setPreviewHint(null);
        assertArrayEquals(new String[0], preview.getPreviewHint());
        assertArrayEquals(new String[] { "Dear customer" }, preview.getPreviewText());

        // The hint is set again first, so the second half starts, like the first, with both parts
        // filled.
        preview.setPreviewHint(new String[] { "Greeting" });
        preview.setPreviewText(null);
        assertArrayEquals(new String[0], preview.getPreviewText());
        assertArrayEquals(new String[] { "Greeting" }, preview.getPreviewHint());
    }
}
