package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.editor.device.Rectangle;

/**
 * A comb field resized in the forms designer scales its line heights to the new height.
 */
class GrfCombSyntaxTest {

    @Test
    void resizingScalesEqualStartAndInnerLines() {
        GrfCombSyntax comb = new GrfCombSyntax();
        comb.setStartLineHeight(100);
        comb.setInnerLineHeight(100);

        comb.setBounds(new Rectangle(0, 0, 1000, 200));

        assertEquals(200, comb.getStartLineHeight());
        assertEquals(200, comb.getInnerLineHeight());
        assertNull(comb.getEndLineHeight());
    }
}
