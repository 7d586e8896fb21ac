package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.editor.device.Color;

/**
 * The text of a vector graphic: a copy keeps its own color and font, and a line added after the
 * text was shown is shown too.
 */
class GrfTextChunkSyntaxTest {

    private static GrfTextChunkSyntax chunk() {
        return new GrfTextChunkSyntax(null, null, new AtomGrfRgbCmykSyntax(null, null, "TEXT", Color.BLACK),
            new AtomGrfFtnSyntax(null, null, "Arial"), null, null);
    }

    @Test
    void aCopyChangesItsOwnColorAndFont() {
        GrfTextChunkSyntax original = chunk();
        GrfTextChunkSyntax copy = (GrfTextChunkSyntax) original.clone();

        copy.setTextColor(Color.RED);
        copy.setFontName("Courier");

        assertEquals(Color.BLACK, original.getTextColor());
        assertEquals("Arial", original.getFontName());
        assertEquals(Color.RED, copy.getTextColor());
        assertEquals("Courier", copy.getFontName());
    }

    @Test
    void aLineAddedAfterTheTextWasShownIsShown() {
        GrfTextChunkSyntax chunk = chunk();
        chunk.getDisplayText();

        chunk.addTextLine("second", 0);

        assertArrayEquals(new String[] { "text", "second" }, chunk.getDisplayText());
    }
}
