package de.dorrevia.mtext.tonic.editor.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Find with "Whole word" set (Find/Replace in the editor).
 */
class StringFinderTest {

    /** "ab" in the text "xab": the only hit is part of a word, so there is no next whole word. */
    @Test
    void findNextEndsWhenTheLastHitIsNoWholeWord() {
        ViewFactory factory = new ViewFactory(null, null, null, false, null);
        DocumentView document = factory.createDocument();
        LineView line = factory.appendLine(factory.appendPar(factory.appendPage(document, null, null), null, null, false));
        line.addChild(new SpanView(line, 0, new FormattingToken(), false, "xab"));
        StringFinder finder = new StringFinder();
        finder.setWholeWord(true);

        assertNotNull(finder.find(document, "ab"));
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> finder.findNext(document)));
    }
}
