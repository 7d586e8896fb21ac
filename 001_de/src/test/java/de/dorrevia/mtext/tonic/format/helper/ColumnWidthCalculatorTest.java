package de.dorrevia.mtext.tonic.format.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;

import org.junit.jupiter.api.Test;

/**
 * Splitting a table width among relative and automatic columns.
 */
class ColumnWidthCalculatorTest {

    /** Two relative columns of 75% each beside an automatic one share 10000 mpt without overflow. */
    @Test
    void relativeSharesAboveTheFullWidthAreScaledToFit() throws Exception {
        ColumnWidth[] widths = { new ColumnWidth(0.75f), new ColumnWidth(0.75f), ColumnWidth.AUTO };

        int[] result = new ColumnWidthCalculator(10000).columnWidthCalculation(widths);

        assertArrayEquals(new int[] { 5000, 5000, 0 }, result);
    }
}
