package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthType;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to calculate column widths
 */
public class ColumnWidthCalculator {
    private final int mBreakingWidth;
    private final List<ColumnWidth> mWidths;
    /**
     * Counters and the width list are never reset. A second call on the same instance adds to the
     * first call's totals.
     */
    private int mAutoColCount;
    private int mAbsWidthSum;
    private float mPercentageSum;

    /**
     * Creates new {@link ColumnWidthCalculator} instance.
     * 
     * @param breakingWidth
     *            the breaking width
     */
    public ColumnWidthCalculator(int breakingWidth) {
        mWidths = new ArrayList<ColumnWidth>();
        mAutoColCount = 0;
        mAbsWidthSum = 0;
        mPercentageSum = 0;
        mBreakingWidth = breakingWidth;
    }

    /**
     * Calculates column widths depending on global column widths.
     * 
     * @param globalWidths
     *            the global column widths
     * @return returns array of calculated column widths
     * @throws FormatterException
     *             if exception occurs during calculation
     */
    public int[] columnWidthCalculation(ColumnWidth[] globalWidths) throws FormatterException {

        // Fills mWidths and the sums. The auto and percentage handling below depends on them.
        widthsInitialization(globalWidths);
        int[] columnWidths = new int[mWidths.size()];

        // per auto column percentage initialization
        float autoColPercentage = 1;
        // Percentages are fractions of 1. With auto columns, relative widths are not rescaled, and
        // the autos share what remains. Example: breaking width 10000, absolute 2000, one relative
        // 0.3, two autos: relative 2400, autos 2800 each. If the percentages add to more than 1,
        // the autos get 0 and the relative widths are scaled down to fit.
        if (mAutoColCount > 0) {
            // distribute the remaining percentage to the auto columns evenly
            autoColPercentage = 1 - mPercentageSum;
            if (autoColPercentage < 0) {
                autoColPercentage = 0;
            }
            // rescaling
            mPercentageSum = Math.max(mPercentageSum, 1);
        }

        // width determination
        int realUsedWidth = mAbsWidthSum;
        // realUsedWidth starts at the absolute sum, so only relative and auto widths are added in
        // the loop.
        for (int i = 0; i < mWidths.size(); i++) {
            ColumnWidth width = mWidths.get(i);
            switch (width.getType()) {
                case ABSOLUTE: {
                    columnWidths[i] = width.getValue().getMpt();
                    break;
                }
                // Relative and auto columns share the width left after absolute columns. Without
                // autos, percentages are divided by their sum: 0.2 and 0.3 become 0.4 and 0.6 of
                // the rest.
                case RELATIVE: {
                    // scale the relative width
                    columnWidths[i] = (int) ((mBreakingWidth - mAbsWidthSum) * (width.getPercentage() / mPercentageSum));
                    realUsedWidth += columnWidths[i];
                    break;
                }
                case AUTO: {
                    // Every auto column gets an equal share. The int truncation can leave a few
                    // units unassigned.
                    columnWidths[i] = (int) ((mBreakingWidth - mAbsWidthSum) * (autoColPercentage / mAutoColCount));
                    realUsedWidth += columnWidths[i];
                    break;
                }
                default:
                    break;

            }
        }

        // any difference to the breaking width is corrected on the last auto column
        if (realUsedWidth != mBreakingWidth) {
            // Example: 1000 left over three autos gives 333 each and 999 used, so the last auto
            // becomes 334. Without an auto column, the difference stays.
            lastAutoColumnWidthCorrection(columnWidths, mWidths, realUsedWidth);

        }
        return columnWidths;
    }

    private void widthsInitialization(ColumnWidth[] globalWidths) {
        for (ColumnWidth width : globalWidths) {
            // A missing width is treated as AUTO, both in the counters and in the calculation.
            if (width == null) {
                width = ColumnWidth.AUTO;
            }
            mWidths.add(width);
            updateCounters(width);
        }
    }

    private void updateCounters(ColumnWidth width) {
        switch (width.getType()) {
            case ABSOLUTE:
                mAbsWidthSum += width.getValue().getMpt();
                break;
            case AUTO:
                mAutoColCount++;
                break;
            case RELATIVE:
                mPercentageSum += width.getPercentage();
            default:
                break;
        }
    }

    /**
     * Searches from the right and adjusts only the last AUTO column, adding or subtracting the
     * difference to the breaking width.
     */
    private void lastAutoColumnWidthCorrection(int[] columnWidths, List<ColumnWidth> widths, int realUsedWidth) {
        for (int i = widths.size() - 1; i >= 0; i--) {
            ColumnWidth width = widths.get(i);

            if (ColumnWidthType.AUTO.equals(width.getType())) {
                if (realUsedWidth < mBreakingWidth) {
                    columnWidths[i] += mBreakingWidth - realUsedWidth;
                } else {
                    columnWidths[i] -= realUsedWidth - mBreakingWidth;
                }
                break;
            }
        }
    }
}
