package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.editor.device.Point;

/**
 * A symbol of a vector graphic keeps its symbol command when a border or line attribute is added.
 */
class GrfSymbolSyntaxTest {

    @Test
    void keepsItsSymbolWhenAnAttributeIsAdded() {
        GrfSymbolSyntax symbol = new GrfSymbolSyntax();
        symbol.setCenter(new Point(10, 20));

        new AtomGrfApvSyntax(symbol, null, false);

        assertEquals(new Point(10, 20), symbol.getCenter());
    }
}
