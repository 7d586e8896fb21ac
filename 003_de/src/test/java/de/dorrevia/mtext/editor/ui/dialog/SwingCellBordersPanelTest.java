/*
 * Loads two sets of border values into one SwingCellBordersPanel and checks that the second set's
 * width and color are what getValues reports. allSides builds values in which every cell side
 * carries a simple border of one width and one color, marked TriState.SET.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;

import org.junit.jupiter.api.Test;

/**
 * Loading new values into a reused panel writes their common width and color to the sides.
 */
class SwingCellBordersPanelTest {

    private static CellBordersDialogValues allSides(int width, Color color) {
        CellBordersDialogValues values = new CellBordersDialogValues();
        // Every CellSide gets the same attributes, so the sides agree on width and color.
        for (CellSide side : CellSide.values())
            values.setSingleBorderAttributes(side, TriState.SET, BorderType.SIMPLE, width, color);
        return values;
    }

    @Test
    void reusedPanelTakesTheNewWidthAndColor() {
        SwingCellBordersPanel panel = new SwingCellBordersPanel(new ColorDialogFactory(null, true, null, null));
        Color blue = new Color(0, 0, 255);
        // The first call fills the panel with width 2 and red. The second call must overwrite both
        // rather than keep what the first set.
        panel.setValues(allSides(2, new Color(255, 0, 0)));

        panel.setValues(allSides(3, blue));

        // Only the top side is read back, as one sample of the sides that were all set alike.
        CellBordersDialogValues.BorderAttributes top = panel.getValues().getSingleBorderAttributes(CellSide.HORIZONTAL_TOP);
        assertEquals(3, top.getLineWidth());
        assertEquals(blue, top.getColor());
    }
}
