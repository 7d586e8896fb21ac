/*
 * Holds column width definitions and resolves them to int widths per breaking width with
 * ColumnWidthCalculator, caching each result by that width. initialize selects the widths that
 * getColumnWidth reads, so it must run first. It also carries the last content row and its
 * instance, stored as passed.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.ColumnWidthCalculator;

import java.util.HashMap;
import java.util.Map;

public class ColumnsWidths {
    private final ColumnWidth[] mDefinition;
    /**
     * Results keyed by breaking width, so initializing again with a width seen before reuses the
     * array without recalculating.
     */
    private final Map<Integer, int[]> mValues;
    private int[] mCurrentValues;
    private final Row mLastContentRow;
    private final AbstractPartInstance mLastContentRowInstance;

    public ColumnsWidths(ColumnWidth[] definition, Row lastContentRow, AbstractPartInstance lastContentRowInstance) {
        mDefinition = definition;
        mValues = new HashMap<>();
        mLastContentRow = lastContentRow;
        mLastContentRowInstance = lastContentRowInstance;
    }

    public int getColumnWidth(int index) {
        // mCurrentValues stays null until initialize runs, so a call before it throws
        // NullPointerException.
        return mCurrentValues[index];
    }

    public ColumnWidth getColumnWidthDefinition(int index) {
        return mDefinition[index];
    }

    public void initialize(int breakingWidth) throws FormatterException {
        int[] values = mValues.get(breakingWidth);
        if (values == null) {
            values = new ColumnWidthCalculator(breakingWidth).columnWidthCalculation(mDefinition);
            mValues.put(breakingWidth, values);
        }
        mCurrentValues = values;
    }

    public int getSize() {
        return mDefinition.length;
    }

    /**
     * Returns the last content row.
     *
     * @return last content row.
     */
    public Row getLastContentRow() {
        return mLastContentRow;
    }

    /**
     * Returns the instance of the last content row.
     *
     * @return last content row instance
     */
    public AbstractPartInstance getLastContentRowInstance() {
        return mLastContentRowInstance;
    }
}
