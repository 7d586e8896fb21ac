package de.dorrevia.mtext.tonic.editor.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import org.junit.jupiter.api.Test;

class ViewTextSelectionTextResolverTest {

    /** Without a selection, the single root resolves to its whole text. */
    @Test
    void wholeTextOfASingleRootIsResolved() {
        ParentedView span = new SpanView(null, 0, null, false, "abc");

        assertEquals("abc", new ViewTextSelectionTextResolver().resolve(span));
    }
}
