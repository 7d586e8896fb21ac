package de.dorrevia.mtext.tonic.format.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Resolving relative column widths and gaps against the available width.
 */
class ColumnsDefinitionCorrectionTest {

    /** Two 50% columns with the same 25% gap on each fill 125000 mpt; the gap after the last column takes no room. */
    @Test
    void relativeColumnsWithTheSameGapOnEachFillTheWidth() {
        UnitValue width = UnitValue.valueOf(50, UnitValue.Unit.RELATIVE);
        UnitValue gap = UnitValue.valueOf(25, UnitValue.Unit.RELATIVE);
        ColumnsDefinition columns = PropertiesFactory.createColumnsDefinition(Arrays.asList(
                PropertiesFactory.createColumnDefinition(width, gap, null),
                PropertiesFactory.createColumnDefinition(width, gap, null)));

        ColumnsDefinition result = new ColumnsDefinitionCorrection(columns, 125000).runCorrection();

        ColumnDefinition first = result.getColumn(0);
        assertEquals(50000, first.getWidth().getMpt());
        assertEquals(25000, first.getGap().getMpt());
        assertEquals(50000, result.getColumn(1).getWidth().getMpt());
    }
}
