/*
 * Sets up a numbering style in which levels 1 and 3 use different formats and registers it with a
 * fresh HTMLRendererDOMVisitorState. The test enters level 3 and checks that its value is written
 * as a lowercase letter. A dynamic proxy answers every HTMLBuilder.Tag call with an empty list, so
 * no real HTML builder is needed.
 */
package de.dorrevia.mtext.tonic.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A list number is written in the format of the level it stands for.
 */
class HTMLRendererDOMVisitorStateTest {

    private static Level level(int number, NumberingFormat format) {
        // Only the level number and its numbering format are set; every other level property is
        // null.
        return new Level(number, new TextDefinition((NumberingPattern) null, format, null, null), null, null, null,
                null, null, null, null, null);
    }

    @Test
    void formatsThirdLevelNumberInItsOwnFormat() throws Exception {
        Levels levels = new Levels();
        levels.addLevel(level(1, NumberingFormat.ARABIC_NUMERALS));
        levels.addLevel(level(3, NumberingFormat.LATIN_ALPHABET_LOWER));
        Numbering.Builder builder = Numbering.builder(null).setId("list");
        // The style is built against the numbering builder's instance before that numbering is
        // built with the style, so the two refer to each other.
        NumberingStyle style = NumberingStyle.builder().setElement(builder.getBuiltInstance()).setLevels(levels).build();
        Numbering numbering = builder.setStyle(style).build();
        HTMLBuilder.Tag tag = (HTMLBuilder.Tag) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HTMLBuilder.Tag.class}, (proxy, method, args) -> Collections.emptyList());
        HTMLRendererDOMVisitorState state = new HTMLRendererDOMVisitorState();
        state.addNumbering(numbering);
        state.pushContainer();

        // No level 2 is defined, and entering level 3 must still use level 3's definition. The
        // value is expected as "a" in LATIN_ALPHABET_LOWER, not "1" from level 1's arabic format.
        state.enterNumberingLevel("list", 3, (parent, n, id, l, value) -> tag, (container, t) -> true);

        assertEquals("a", state.formatNumberingLevelValue("list", 3));
    }
}
